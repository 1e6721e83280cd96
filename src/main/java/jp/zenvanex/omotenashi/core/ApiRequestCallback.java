package jp.zenvanex.omotenashi.core;

/** Hears each response of a request, retried attempts included. */
interface ApiRequestCallback {
    void onResponse(ApiResponse response);
}
