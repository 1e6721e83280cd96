package jp.zenvanex.omotenashi.core;

/** The app's callback for the result of every request. */
public interface CallbackBlock {
    void onRequestResult(RequestResponse response);
}
