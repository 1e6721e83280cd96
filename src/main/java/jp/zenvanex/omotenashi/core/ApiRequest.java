/*
 * A request ready to send; headers are built per attempt from its retry count, unlike the URI and
 * body.
 */
package jp.zenvanex.omotenashi.core;

import android.net.Uri;

import java.util.Map;

/** One request ready to send. */
interface ApiRequest {
    String getRequestId();

    Uri getUri();

    ApiRequestType getType();

    boolean shouldSkip(ApiContext context);

    Map<String, String> getHeaders(int retryCount);

    byte[] getBody();

    ApiRequestCallback getCallback();

    ApiContext updateContext(ApiContext.Editor editor);
}
