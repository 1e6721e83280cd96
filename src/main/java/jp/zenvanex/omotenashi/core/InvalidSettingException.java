package jp.zenvanex.omotenashi.core;

/** A setting in AndroidManifest.xml is missing or wrong. */
public class InvalidSettingException extends RuntimeException {
    public InvalidSettingException(String key, String message) {
        super(key + " " + message);
    }
}
