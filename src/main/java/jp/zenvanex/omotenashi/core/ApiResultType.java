package jp.zenvanex.omotenashi.core;

/** How a request ended. */
public enum ApiResultType {
    SUCCESS,
    FAILURE,
    SKIPPED
}
