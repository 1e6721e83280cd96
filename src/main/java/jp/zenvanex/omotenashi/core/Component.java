/*
 * Owns what one Omotenashi instance works with: the application context, config, preferences,
 * API client, platform info, notification config and the app's callback. Setting the config also
 * tells the API client, so requests queued before it go out.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.provider.Settings;

import jp.zenvanex.omotenashi.NotificationConfig;

class Component {
    private final Context context;
    private final PlatformInfoProvider platformInfoProvider;
    private final NotificationConfig notificationConfig;
    private final Preference preference;
    private final ApiClient apiClient = new ApiClient();
    private ApiConfig apiConfig;
    private CallbackBlock callbackBlock;

    Component(Context context, PlatformInfoProvider platformInfoProvider, NotificationConfig notificationConfig) {
        this.context = context.getApplicationContext();
        this.platformInfoProvider = platformInfoProvider;
        this.notificationConfig = notificationConfig;
        this.preference = new Preference(this.context);
    }

    Context getContext() {
        return context;
    }

    ApiConfig getApiConfig() {
        return apiConfig;
    }

    void setApiConfig(ApiConfig apiConfig) {
        this.apiConfig = apiConfig;
        apiClient.notifyInitialization(context, apiConfig);
    }

    Preference getPreference() {
        return preference;
    }

    ApiClient getApiClient() {
        return apiClient;
    }

    PlatformInfoProvider getPlatformInfoProvider() {
        return platformInfoProvider;
    }

    NotificationConfig getNotificationConfig() {
        return notificationConfig;
    }

    CallbackBlock getCallbackBlock() {
        return callbackBlock;
    }

    void setCallbackBlock(CallbackBlock callbackBlock) {
        this.callbackBlock = callbackBlock;
    }

    /** ANDROID_ID, which outlives a reinstall; "" when the device gives none. */
    String getPersistentId() {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
