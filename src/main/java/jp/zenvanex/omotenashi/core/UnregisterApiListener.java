package jp.zenvanex.omotenashi.core;

/** Hears whether an unregister succeeded. */
public interface UnregisterApiListener {
    void onUnregistered(boolean isSuccess);
}
