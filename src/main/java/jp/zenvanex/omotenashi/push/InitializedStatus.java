package jp.zenvanex.omotenashi.push;

/** How Firebase was set up for push: not yet, from the app's options, or the default app. */
public enum InitializedStatus {
    NOT_INITIALIZED,
    USER_INIT,
    AUTO_INIT
}
