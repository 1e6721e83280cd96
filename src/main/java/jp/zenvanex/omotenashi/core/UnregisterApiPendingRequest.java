/*
 * Holds a request to unregister until it can be sent, then builds it against the v1 endpoint. The
 * pending object keeps event time, identifier values, callback and platform info, plus a request
 * id made at construction. createRequest needs both an initialized config and a non-empty app
 * viewer id, which it stores in the UnregisterApiRequest for the v1 headers. At send time the
 * request is also skipped if the shared context has no viewer id.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

class UnregisterApiPendingRequest implements ApiPendingRequest {

    private final String requestId;
    private final Date eventDate;
    private final ApiRequestCallback callback;
    private final String uniqueId;
    private final String persistentId;
    private final PlatformInfoProvider platformInfoProvider;

    public UnregisterApiPendingRequest(@NonNull Date eventDate,
                                  @NonNull String uniqueId,
                                  @NonNull String persistentId,
                                  @NonNull ApiRequestCallback callback, @NonNull PlatformInfoProvider platformInfoProvider) {
        // One id per pending object; every request created from it returns this value from
        // getRequestId.
        this.requestId = IdentifierUtil.createApiRequestId();
        this.eventDate = eventDate;
        this.uniqueId = uniqueId;
        this.persistentId = persistentId;
        this.callback = callback;
        this.platformInfoProvider = platformInfoProvider;
    }

    @Nullable
    @Override public ApiRequest createRequest(@NonNull Context context, @NonNull ApiConfig config,
                                              @Nullable String appViewerId) {
        // Either an uninitialized config or a null or empty viewer id yields null, so nothing is
        // sent; the warning prints appID=0 when config is null.
        if (!ApiConfig.isInitialized(config) || TextUtils.isEmpty(appViewerId)) {
            OmoteLog.w("Insufficient parameters are provided for Unregister API request: appID=%d, appViewerID=%s",
                       config == null ? 0 : config.getAppId(), appViewerId);
            return null;
        }

        return new UnregisterApiRequest(context, config, appViewerId, this);
    }

    static class UnregisterApiRequest implements ApiRequest {
        private static final String URI_RELATIVE_PATH = "v1/Unregister";

        private final Context context;
        private final ApiConfig config;
        /**
         * Captured when the request is created, separate from the value that shouldSkip later
         * reads from ApiContext.
         */
        private final String appViewerId;
        private final UnregisterApiPendingRequest pendingRequest;

        UnregisterApiRequest(@NonNull Context context, @NonNull ApiConfig config,
                                 @NonNull String appViewerId,
                                 @NonNull UnregisterApiPendingRequest pendingRequest) {
            this.context = context;
            this.config = config;
            this.appViewerId = appViewerId;
            this.pendingRequest = pendingRequest;
        }

        @NonNull
        @Override
        public String getRequestId() {
            return pendingRequest.requestId;
        }

        @NonNull
        @Override
        public Uri getUri() {
            return ApiRequestHelper.getUri(config.getServerUrl(), URI_RELATIVE_PATH);
        }

        @NonNull
        @Override
        public ApiRequestType getType() {
            return ApiRequestType.UNREGISTER;
        }

        @Override
        public boolean shouldSkip(@NonNull ApiContext context) {
            // Checked against the context at send time: if the context's viewer id is null or
            // empty, the request is skipped even though one was present at creation.
            return TextUtils.isEmpty(context.getAppViewerId());
        }

        @NonNull
        @Override
        public Map<String, String> getHeaders(int retryCount) {

            // The v1 headers carry the viewer id captured in createRequest instead of user and
            // device ids.
            return ApiRequestHelper.createV1Headers(
                context, config, pendingRequest.eventDate, appViewerId, pendingRequest.uniqueId,
                pendingRequest.persistentId, retryCount, pendingRequest.platformInfoProvider);
        }

        @NonNull
        @Override
        public byte[] getBody() {
            // The body holds no parameters; only the sandbox flag affects what createBody
            // produces.
            return ApiRequestHelper.createBody(Collections.emptyMap(), config.isSandbox());
        }

        @NonNull
        @Override
        public ApiRequestCallback getCallback() {
            return pendingRequest.callback;
        }

        @NonNull
        @Override
        public ApiContext updateContext(@NonNull ApiContext.Editor editor) {
            return editor.build();
        }
    }
}
