/*
 * What came back for one attempt of a request: the status and body, or the error when no answer
 * came, or a mark that the request was skipped. It also answers for the request it belongs to:
 * its type, the headers of this attempt, the body's parameters and the path.
 */
package jp.zenvanex.omotenashi.core;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class ApiResponse {
    private final ApiRequest request;
    private final int retryCount;
    private final int statusCode;
    private final String responseBody;
    private final Exception error;
    private final boolean skipped;

    private ApiResponse(ApiRequest request, int retryCount, int statusCode, String responseBody,
                        Exception error, boolean skipped) {
        this.request = request;
        this.retryCount = retryCount;
        this.statusCode = statusCode;
        this.responseBody = responseBody;
        this.error = error;
        this.skipped = skipped;
    }

    static ApiResponse withSkipped(ApiRequest request) {
        return new ApiResponse(request, 0, 0, null, null, true);
    }

    static ApiResponse fromResponse(ApiRequest request, int retryCount, int statusCode,
                                    String responseBody, Exception error) {
        return new ApiResponse(request, retryCount, statusCode, responseBody, error, false);
    }

    Exception getError() {
        return error;
    }

    int getStatusCode() {
        return statusCode;
    }

    String getResponseBody() {
        return responseBody;
    }

    /** Retried when no answer came or the server answered 5xx. */
    boolean shouldRetry() {
        return !skipped && (error != null || statusCode >= 500);
    }

    ApiResultType getResultType() {
        if (skipped) {
            return ApiResultType.SKIPPED;
        }
        return error == null && statusCode >= 200 && statusCode < 300 ? ApiResultType.SUCCESS : ApiResultType.FAILURE;
    }

    ApiRequestType getRequestType() {
        return request.getType();
    }

    Map<String, String> getRequestHeaders() {
        return request.getHeaders(retryCount);
    }

    /** The body's parameters, in the order the body holds them. */
    Map<String, String> getRequestBody() {
        Map<String, String> params = new LinkedHashMap<>();
        try {
            JSONObject json = new JSONObject(new String(request.getBody(), StandardCharsets.UTF_8));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                params.put(key, json.isNull(key) ? null : json.get(key).toString());
            }
        } catch (JSONException e) {
            OmoteLog.e("Invalid request body: %s", e.getMessage());
        }
        return params;
    }

    String getRequestPath() {
        return request.getUri().getPath();
    }
}
