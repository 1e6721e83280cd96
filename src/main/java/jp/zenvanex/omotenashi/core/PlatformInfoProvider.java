package jp.zenvanex.omotenashi.core;

/**
 * Passed into Omotenashi so the caller supplies how the FCM version is looked up.
 */
public interface PlatformInfoProvider {
    /**
     * @return firebase-messaging-xx.jar の x.x.x部分。 取り出せなかったときは空文字("")を返す。
     */
    String getFcmVersion();
}
