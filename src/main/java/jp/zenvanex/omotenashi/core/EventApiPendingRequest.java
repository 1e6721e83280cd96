/*
 * Builds queued measurement-event requests for three push-related events. Each becomes a sendable
 * request once an initialized config and an app viewer id exist. Static factories pack
 * event-specific values into a shared set of generic slots (label, sku, itemName, orderId) and
 * attach a ContextDelegate. createRequest then wraps this object in an EventApiRequest, which
 * reads those slots back for the body and headers and forwards skip and context-update decisions
 * to the delegate. All state lives in the pending object, so every EventApiRequest built from it
 * shares the same date, ids, callback and request id.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

class EventApiPendingRequest implements ApiPendingRequest {

    /**
     * Decides, per event type, whether a send can be skipped given the stored ApiContext, and what
     * that context should hold afterwards; appViewerId is the id that was passed to createRequest.
     */
    private interface ContextDelegate {
        ApiContext updateContext(ApiContext.Editor editor, String appViewerId);

        boolean shouldSkip(ApiContext context, String appViewerId);

        /**
         * Default behaviour never skips and returns the editor's context unchanged, so events
         * using it are always sent and leave the stored token, country and viewer id as they were.
         */
        static ContextDelegate standardDelegate() {
            return new ContextDelegate() {
                @Override
                public boolean shouldSkip(ApiContext context, String appViewerId) {
                    return false;
                }

                @Override
                public ApiContext updateContext(ApiContext.Editor editor, String appViewerId) {
                    return editor.build();
                }
            };
        }
    }

    /**
     * Each constant pairs the numeric event id, sent in both body and URI, with the action name
     * sent in the body.
     */
    enum EventType {
        LAUNCH_FROM_NOTIFICATION(10001, "LaunchFromNotification"),
        REGISTER_TOKEN(10002, "PushDeviceTokenReceived"),
        IS_ENABLE_PUSH(10003, "IsEnabledPush");

        public String getAction() {
            return action;
        }

        public int getId() {
            return id;
        }

        private final int id;
        private final String action;

        EventType(int id, String action) {
            this.id = id;
            this.action = action;
        }
    }

    /**
     * Binds a pending request to one Context, config and app viewer id; all event data is read
     * from pendingRequest each time a getter runs.
     */
    static class EventApiRequest implements ApiRequest {
        private static final String URI_RELATIVE_PATH = "v1/MeasurementEvent";

        EventApiRequest(
                EventType type,
                Context context,
                ApiConfig config,
                String appViewerId,
                EventApiPendingRequest pendingRequest) {
            this.type = type;
            this.context = context;
            this.config = config;
            this.appViewerId = appViewerId;
            this.pendingRequest = pendingRequest;
        }

        @Override
        public byte[] getBody() {
            // Slots are passed in the order label, orderId, sku, itemName. For REGISTER_TOKEN the
            // body therefore carries label null, orderId = country, sku "" and itemName = device
            // token. The two zeros and the null are the same for every event type here.
            return ApiRequestHelper.createMeasurementEventBody(
                    type.getId(),
                    type.getAction(),
                    pendingRequest.label,
                    pendingRequest.orderId,
                    pendingRequest.sku,
                    pendingRequest.itemName,
                    0,
                    0,
                    null,
                    config.isSandbox());
        }

        @Override
        public ApiRequestCallback getCallback() {
            return pendingRequest.callback;
        }

        @Override
        public Map<String, String> getHeaders(int retryCount) {
            return ApiRequestHelper.createV1Headers(
                    context,
                    config,
                    pendingRequest.eventDate,
                    appViewerId,
                    pendingRequest.uniqueId,
                    pendingRequest.persistentId,
                    retryCount,
                    pendingRequest.platformInfoProvider);
        }

        @Override
        public String getRequestId() {
            return pendingRequest.requestId;
        }

        @Override
        public ApiRequestType getType() {
            // Maps event types to the client's request types; IS_ENABLE_PUSH becomes
            // SEND_ENABLE_PUSH.
            switch (type) {
                case LAUNCH_FROM_NOTIFICATION:
                    return ApiRequestType.LAUNCH_FROM_NOTIFICATION;
                case REGISTER_TOKEN:
                    return ApiRequestType.REGISTER_TOKEN;
                case IS_ENABLE_PUSH:
                    return ApiRequestType.SEND_ENABLE_PUSH;
            }
            // Reached only if EventType gains a constant not listed above; the compiler requires
            // it because a switch over an enum is not treated as exhaustive.
            throw new IllegalStateException("Invalid Event Type: " + type);
        }

        @Override
        public Uri getUri() {
            // The EVENT_ID token holds the numeric id, e.g. "10002" for REGISTER_TOKEN, and is
            // handed with the relative path and server URL to ApiRequestHelper.getUri.
            final Map<String, String> tokens = new HashMap<>();
            tokens.put("EVENT_ID", String.valueOf(type.getId()));
            return ApiRequestHelper.getUri(config.getServerUrl(), URI_RELATIVE_PATH, tokens);
        }

        @Override
        public boolean shouldSkip(ApiContext context) {
            return pendingRequest.contextDelegate.shouldSkip(context, appViewerId);
        }

        @Override
        public ApiContext updateContext(ApiContext.Editor editor) {
            return pendingRequest.contextDelegate.updateContext(editor, appViewerId);
        }

        private final EventType type;
        private final Context context;
        private final ApiConfig config;
        private final String appViewerId;
        private final EventApiPendingRequest pendingRequest;
    }

    /**
     * Sent in the sku slot of IS_ENABLE_PUSH events as the string "1".
     */
    private static final int EVENT_OS_CODE = 1;

    public static ApiPendingRequest createLaunchFromNotificationApiPendingRequest(
            final Date eventDate,
            final String uniqueId,
            final String persistentId,
            final String label,
            final String itemName,
            final String launchInfo,
            final ApiRequestCallback callback,
            final PlatformInfoProvider provider) {
        // Slot mapping: label = label, sku = launchInfo, itemName = itemName, and orderId is
        // always empty.
        return new EventApiPendingRequest(
                EventType.LAUNCH_FROM_NOTIFICATION,
                eventDate,
                uniqueId,
                persistentId,
                label,
                launchInfo,
                itemName,
                "",
                callback,
                provider,
                ContextDelegate.standardDelegate());
    }

    public static ApiPendingRequest createRegisterTokenApiPendingRequest(
            final Date eventDate,
            final String uniqueId,
            final String persistentId,
            final String deviceToken,
            final String country,
            final ApiRequestCallback callback,
            final PlatformInfoProvider provider) {
        // Token and country travel in the itemName and orderId slots; label is null and sku is
        // empty.
        return new EventApiPendingRequest(
                EventType.REGISTER_TOKEN,
                eventDate,
                uniqueId,
                persistentId,
                null,
                "",
                deviceToken,
                country,
                callback,
                provider,
                new ContextDelegate() {
                    @Override
                    public boolean shouldSkip(ApiContext context, String appViewerId) {
                        // Skips only when token, country and app viewer id all equal the stored
                        // context. TextUtils.equals treats two nulls as equal, and any single
                        // difference forces a send.
                        if (!TextUtils.equals(deviceToken, context.getToken())
                                || !TextUtils.equals(country, context.getCountry())
                                || !TextUtils.equals(appViewerId, context.getAppViewerId())) {
                            return false;
                        }
                        OmoteLog.i("Token and country are not changed. skip token registration.");
                        OmoteLog.v("トークン/国/AppViewerId に変化がなかったため通信をキャンセルします");
                        return true;
                    }

                    @Override
                    public ApiContext updateContext(
                            ApiContext.Editor editor, String appViewerId) {
                        // Records the values of this registration, which is what a later
                        // shouldSkip compares against, so an identical registration afterwards can
                        // be skipped.
                        return editor.setToken(deviceToken)
                                .setCountry(country)
                                .setAppViewerId(appViewerId)
                                .build();
                    }
                });
    }

    public static ApiPendingRequest createSetEnableApiPendingRequest(
            final Date eventDate,
            final String uniqueId,
            final String persistentId,
            final boolean isEnablePush,
            final ApiRequestCallback callback,
            final PlatformInfoProvider provider) {
        // The push flag goes into itemName as "ON" or "OFF", with sku fixed to "1" and label null.
        return new EventApiPendingRequest(
                EventType.IS_ENABLE_PUSH,
                eventDate,
                uniqueId,
                persistentId,
                null,
                String.valueOf(EVENT_OS_CODE),
                isEnablePush ? "ON" : "OFF",
                "",
                callback,
                provider,
                ContextDelegate.standardDelegate());
    }

    @Override
    public ApiRequest createRequest(
            final Context context, final ApiConfig config, final String appViewerId) {
        // Returns null instead of a request when config is missing or uninitialized, or when no
        // app viewer id is known yet. The log prints appID 0 for a null config so the message
        // never dereferences null.
        if (!ApiConfig.isInitialized(config) || TextUtils.isEmpty(appViewerId)) {
            OmoteLog.w(
                    "Insufficient parameters are provided for Event API request: appID=%d, appViewerID=%s",
                    config == null ? 0 : config.getAppId(), appViewerId);
            return null;
        }
        // Passes this, so the request reads every event field, the callback and the delegate from
        // here.
        return new EventApiRequest(type, context, config, appViewerId, this);
    }

    EventApiPendingRequest(
            final EventType type,
            final Date eventDate,
            final String uniqueId,
            final String persistentId,
            final String label,
            final String sku,
            final String itemName,
            final String orderId,
            final ApiRequestCallback callback,
            final PlatformInfoProvider platformInfoProvider,
            final ContextDelegate contextDelegate) {
        this.type = type;
        this.eventDate = eventDate;
        this.uniqueId = uniqueId;
        this.persistentId = persistentId;
        this.label = label;
        this.sku = sku;
        this.itemName = itemName;
        this.orderId = orderId;
        this.callback = callback;
        this.platformInfoProvider = platformInfoProvider;
        this.contextDelegate = contextDelegate;
    }

    private final EventType type;
    /**
     * Set when the pending request is created (callers pass new Date()) and sent in the headers
     * unchanged, however late the request goes out.
     */
    private final Date eventDate;
    private final ApiRequestCallback callback;
    private final String uniqueId;
    private final String persistentId;
    private final String label;
    private final String sku;
    private final String itemName;
    private final String orderId;
    /**
     * Generated once when the pending request is built, so every EventApiRequest later created
     * from it reports the same id.
     */
    private final String requestId = IdentifierUtil.createApiRequestId();
    private final PlatformInfoProvider platformInfoProvider;
    private final ContextDelegate contextDelegate;
}
