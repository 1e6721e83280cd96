/*
 * Wraps one finished API call as a read-only snapshot for callers outside the package. The
 * package-private constructor copies the request headers, body, path, raw response text, status
 * code and result type out of an ApiResponse. It also translates the internal request type into
 * the public RequestType enum. The getters return the captured values as they are, except that the
 * response text is never null.
 */
package jp.zenvanex.omotenashi.core;

import androidx.annotation.NonNull;

import java.util.Map;

public class RequestResponse {

    private final ApiResultType resultType;
    private final int statusCode;

    private final Map<String, String> headers;
    private final Map<String, String> body;
    private final String endpoint;
    private final String response;
    private final RequestType requestType;

    /**
     * Package-private, so only code in this package can build instances; every field is filled
     * from the given response at this point.
     */
    RequestResponse(@NonNull ApiResponse response) {
        this.headers = response.getRequestHeaders();
        this.body = response.getRequestBody();
        this.endpoint = response.getRequestPath();
        this.response = response.getResponseBody();
        this.statusCode = response.getStatusCode();
        this.requestType = RequestType.fromApiRequestType(response.getRequestType());
        this.resultType = response.getResultType();
    }

    public Map<String, String> getBody() {
        return body;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public RequestType getRequestType() {
        return requestType;
    }

    public String getResponse() {
        // A missing response body is reported as an empty string, so callers need no null check.
        return response == null ? "" : response;
    }

    public int getResponseCode() {
        return statusCode;
    }

    public ApiResultType getResultType() {
        return resultType;
    }


    public enum RequestType {
        SESSION,
        LAUNCH_FROM_PUSH,
        DEVICE_TOKEN_RECEIVED,
        IS_ENABLED_PUSH,
        UNREGISTER,
        UNDEFINED;

        /**
         * Maps internal request kinds onto public names, for example REGISTER_TOKEN becomes
         * DEVICE_TOKEN_RECEIVED; any kind not listed here falls back to UNDEFINED instead of
         * failing.
         */
        private static RequestType fromApiRequestType(@NonNull ApiRequestType requestType) {
            switch (requestType) {
                case SESSION:
                    return SESSION;
                case LAUNCH_FROM_NOTIFICATION:
                    return LAUNCH_FROM_PUSH;
                case REGISTER_TOKEN:
                    return DEVICE_TOKEN_RECEIVED;
                case SEND_ENABLE_PUSH:
                    return IS_ENABLED_PUSH;
                case UNREGISTER:
                    return UNREGISTER;
                default:
                    return UNDEFINED;

            }
        }
    }
}
