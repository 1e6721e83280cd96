package jp.zenvanex.omotenashi.core;

import android.content.Context;

/** A request waiting for what it needs; createRequest gives null until it can be built. */
interface ApiPendingRequest {
    ApiRequest createRequest(Context context, ApiConfig config, String appViewerId);
}
