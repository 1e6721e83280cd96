package jp.zenvanex.omotenashi.core;

/** Hears the result type of one event request. */
public interface EventApiListener {
    void onRequestResult(ApiResultType resultType);
}
