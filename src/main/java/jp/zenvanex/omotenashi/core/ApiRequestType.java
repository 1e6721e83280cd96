package jp.zenvanex.omotenashi.core;

/**
 * The kinds of request. Measurements may wait a random moment before their first attempt; the
 * push registration, push setting and unregister requests go at once. Every kind is retried.
 */
enum ApiRequestType {
    SESSION(true),
    LAUNCH_FROM_NOTIFICATION(true),
    REGISTER_TOKEN(false),
    SEND_ENABLE_PUSH(false),
    UNREGISTER(false);

    private final boolean initialDelay;

    ApiRequestType(boolean initialDelay) {
        this.initialDelay = initialDelay;
    }

    boolean allowInitialDelay() {
        return initialDelay;
    }

    boolean shouldRetry() {
        return true;
    }
}
