/*
 * Holds a session report until it can be sent, then turns it into a concrete HTTP request. The
 * pending object captures event time, user, device and identifier values, notification status,
 * callback and platform info, and gets its own request id when built. createRequest checks the
 * config and returns a SessionApiRequest that reads those captured values back when headers and
 * body are asked for. The session call never depends on an app viewer id and is never skipped.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

class SessionApiPendingRequest implements ApiPendingRequest {

    private final String requestId;
    private final Date eventDate;
    private final String userId;
    private final String deviceId;
    private final @NonNull NotificationStatus notificationStatus;
    private final ApiRequestCallback callback;
    private final String uniqueId;
    private final String persistentId;
    private final PlatformInfoProvider platformInfoProvider;

    SessionApiPendingRequest(@NonNull Date eventDate,
                             @NonNull String userId,
                             @NonNull String deviceId,
                             @NonNull String uniqueId,
                             @NonNull String persistentId,
                             @NonNull NotificationStatus notificationStatus,
                             @NonNull ApiRequestCallback callback, @NonNull PlatformInfoProvider platformInfoProvider) {
        // The id is fixed at construction, so every request made from this pending object reports
        // the same id.
        this.requestId = IdentifierUtil.createApiRequestId();
        this.eventDate = eventDate;
        this.userId = userId;
        this.deviceId = deviceId;
        this.uniqueId = uniqueId;
        this.persistentId = persistentId;
        this.notificationStatus = notificationStatus;
        this.callback = callback;
        this.platformInfoProvider = platformInfoProvider;
    }

    @Nullable
    @Override public ApiRequest createRequest(@NonNull Context context, @NonNull ApiConfig config,
                                              @Nullable String appViewerId) {
        // Only the config is checked; the appViewerId argument is ignored, so a session can be
        // sent before a viewer id exists. With a null config the log shows appID=0 and null is
        // returned, so no request is made.
        if (!ApiConfig.isInitialized(config)) {
            OmoteLog.w("Insufficient parameters are provided for Session API request: appID=%d",
                       config == null ? 0 : config.getAppId());
            return null;
        }

        return new SessionApiRequest(context, config, this);
    }

    static class SessionApiRequest implements ApiRequest {
        private static final String URI_RELATIVE_PATH = "v2/session";

        private final Context context;
        private final ApiConfig config;
        private final SessionApiPendingRequest pendingRequest;

        SessionApiRequest(@NonNull Context context, @NonNull ApiConfig config,
                                 @NonNull SessionApiPendingRequest pendingRequest) {
            this.context = context;
            this.config = config;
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
            return ApiRequestType.SESSION;
        }

        @Override
        public boolean shouldSkip(@NonNull ApiContext context) {
            // Always false, unlike the unregister request, so a session request is sent whatever
            // the context holds.
            return false;
        }

        @NonNull
        @Override
        public Map<String, String> getHeaders(int retryCount) {
            // Uses the v2 header set, built from user and device ids instead of a viewer id.
            return ApiRequestHelper.createV2Headers(
                context, config, pendingRequest.eventDate, pendingRequest.userId,
                pendingRequest.deviceId, pendingRequest.uniqueId, pendingRequest.persistentId, retryCount,
                pendingRequest.platformInfoProvider);
        }

        @NonNull
        @Override
        public byte[] getBody() {
            // The only body field is the notification status, sent as the decimal string of its
            // raw value; the config's sandbox flag goes along to body creation.
            Map<String, String> params = new HashMap<>();
            params.put("notificationStatus", String.valueOf(pendingRequest.notificationStatus.getRawValue()));
            return ApiRequestHelper.createBody(params, config.isSandbox());
        }

        @NonNull
        @Override
        public ApiRequestCallback getCallback() {
            return pendingRequest.callback;
        }

        @NonNull
        @Override
        public ApiContext updateContext(@NonNull ApiContext.Editor editor) {
            // Leaves the shared context unchanged.
            return editor.build();
        }
    }
}
