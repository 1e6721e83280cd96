/*
 * Public entry point for the SDK. It owns one Component that supplies config, preferences, the API
 * client, platform info and the app's callback, and each method reads from or queues work on
 * those. Measurement and push calls build pending requests from the current date, the stored
 * Omotenashi id and the persistent id, then hand them to the API client. Every response passes
 * through onRequestResponse to the app's CallbackBlock, and some also reach a per-call listener.
 * Until initializeApiConfig runs, the app id reads as 0 and the server URL as empty.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.text.TextUtils;

import java.util.Date;
import java.util.UUID;

import jp.zenvanex.omotenashi.InitConfig;
import jp.zenvanex.omotenashi.NotificationConfig;
import jp.zenvanex.omotenashi.push.Push;

import org.json.JSONObject;

/**
 * Omotenashiへのリクエスト、Callbackのインタフェース情報、Actionなどの各種設定を行う。
 */
public final class Omotenashi {

    /**
     * @return SDK Version
     */
    public static String getSdkVersion() {
        return "4.41.0";
    }

    /**
     * 内部ログの表示・非表示を切り替える。
     * @param isOn trueでログ出力ON
     */
    public static void setDebugLogEnabled(boolean isOn) {
        OmoteLog.setDebugLogEnabled(isOn);
    }

    public int getAppId() {
        ApiConfig config = component.getApiConfig();
        return config == null ? 0 : config.getAppId();
    }

    /**
     * A null viewer id is reported as an empty string.
     */
    public String getAppViewerId() {
        String appViewerId = component.getApiClient().getAppViewerId();
        return appViewerId == null ? "" : appViewerId;
    }

    public String getFcmVersion() {
        return component.getPlatformInfoProvider().getFcmVersion();
    }

    public NotificationConfig getNotificationConfig() {
        return component.getNotificationConfig();
    }

    public String getServerUrl() {
        ApiConfig config = component.getApiConfig();
        return null != config ? config.getServerUrl() : "";
    }

    public String getUniqueId() {
        return component.getPreference().getOmotenashiId();
    }

    public Omotenashi(
            Context context,
            PlatformInfoProvider platformInfoProvider,
            NotificationConfig notificationConfig) {
        // Logged before the Component exists, so setDebugLogEnabled must already have been called
        // for this line to appear.
        OmoteLog.i("Omotenashi SDK version: %s", getSdkVersion());
        component = new Component(context, platformInfoProvider, notificationConfig);
    }

    /**
     * Omotenashi のリクエスト処理の結果を受け取るコールバックを設定します。
     * @param callback アプリ側で実装した Callback インタフェースのインスタンス
     */
    public void setCallbackBlock(CallbackBlock callback) {
        component.setCallbackBlock(callback);
    }

    public boolean isRequestEnabled() {
        return component.getPreference().isRequestEnabled();
    }

    /**
     * Omotenashi の通信を ON / OFF する
     * @param enable 通信の設定(true:ON / false:OFF)
     */
    public void setRequestEnabled(boolean enable) {
        component.getPreference().setRequestEnabled(enable);
    }

    public void initializeApiConfig(Context context, InitConfig config) {
        ApiConfig apiConfig = new ApiConfig(context, config);
        component.setApiConfig(apiConfig);
    }

    public boolean isSandbox() {
        ApiConfig apiConfig = component.getApiConfig();
        return apiConfig != null && apiConfig.isSandbox();
    }

    /**
     * Omotenashi のコンバージョン計測を行う。
     * @param conversionKey コンバージョンキー
     * @param senderId      Push 通知を受け取るアカウントの識別番号
     */
    public void sendConversion(String conversionKey, String senderId) {
        // When requests are disabled this returns before Push.startPush as well, so neither push
        // setup nor the conversion call happens.
        if (!component.getPreference().isRequestEnabled()) {
            OmoteLog.i("API 通信モードが停止されているため、インストール計測を行いません。");
            return;
        }

        Push.startPush(senderId);
        component.getApiClient().notifyConversion(component.getContext(), conversionKey);
    }

    /**
     * Omotenashi のセッション計測を行う。
     * @param category      MeasurementSession カテゴリ
     * @param action        MeasurementSession アクション
     */
    public void sendSession(String category, String action) {
        if (!component.getPreference().isRequestEnabled()) {
            OmoteLog.i("API 通信モードが停止されているため、インストール計測を行いません。");
            return;
        }

        // Both the event date and the notification status are captured now, not when the queued
        // request is eventually sent.
        SessionApiPendingRequest request = new SessionApiPendingRequest(
                new Date(),
                category,
                action,
                component.getPreference().getOmotenashiId(),
                component.getPersistentId(),
                NotificationStatus.getCurrentStatus(component.getContext()),
                response -> onRequestResponse(response),
                component.getPlatformInfoProvider());

        // Uses a fresh random key per call, unlike the fixed keys used by the event methods below.
        final String id = UUID.randomUUID().toString();
        component.getApiClient().enqueuePendingRequest(component.getContext(), id, request);
    }

    /**
     * Push通知が有効かどうかの状態を送信する。
     * @param isEnable 通知が受け取れるかどうか
     * @param listener リクエストの結果を受け取るリスナ
     */
    public void sendIsEnablePush(boolean isEnable, EventApiListener listener) {
        ApiPendingRequest request = EventApiPendingRequest.createSetEnableApiPendingRequest(
                new Date(),
                component.getPreference().getOmotenashiId(),
                component.getPersistentId(),
                isEnable,
                response -> {
                    // The app-wide callback runs before the per-call listener, and the listener
                    // receives only the result type.
                    onRequestResponse(response);
                    if (listener != null) {
                        listener.onRequestResult(response.getResultType());
                    }
                },
                component.getPlatformInfoProvider());

        // Queued under the fixed key "IsEnablePush" rather than a random id.
        component.getApiClient().enqueuePendingRequest(
                component.getContext(), "IsEnablePush", request);
    }

    /**
     * 通知からの起動を送信する。
     * コールバックなし版。
     * @param clickUrl 表示URL
     * @param advertisingLabel 広告ラベル
     * @param sku 通知の情報。null の場合は空文字列として送信する
     */
    public void sendLaunchFromNotification(String clickUrl, String advertisingLabel, JSONObject sku) {
        Date date = new Date();
        String uniqueId = component.getPreference().getOmotenashiId();
        String persistentId = component.getPersistentId();
        // A null sku becomes an empty string; otherwise the JSON is sent in its toString form.
        String strSku = sku == null ? "" : sku.toString();
        // Argument order matters: clickUrl ends up in the label slot, advertisingLabel in itemName
        // and the sku JSON in the sku slot.
        ApiPendingRequest request =
                EventApiPendingRequest.createLaunchFromNotificationApiPendingRequest(
                        date,
                        uniqueId,
                        persistentId,
                        clickUrl,
                        advertisingLabel,
                        strSku,
                        response -> onRequestResponse(response),
                        component.getPlatformInfoProvider());

        component.getApiClient().enqueuePendingRequest(
                component.getContext(),
                "LaunchFromNotification",
                request);
    }

    /**
     * Unregisterを行う。
     * @param localOnly trueの場合SDK内ローカルのみのUnregister(通信なし)。falseの場合サーバー側へのUnregisterを行う
     * @param listener 処理完了を受け取るListener
     */
    public void unregister(boolean localOnly, final UnregisterApiListener listener) {
        ApiClient apiClient = component.getApiClient();
        String appViewerId = apiClient.getAppViewerId();
        // With localOnly set or no viewer id, no server request is attempted. Local state is
        // cleared and the listener reports success synchronously.
        if (localOnly || appViewerId == null || appViewerId.isEmpty()) {
            apiClient.notifyUninstall();
            if (listener != null) {
                listener.onUnregistered(true);
            }
            return;
        }

        UnregisterApiPendingRequest request = new UnregisterApiPendingRequest(
                new Date(),
                component.getPreference().getOmotenashiId(),
                component.getPersistentId(),
                response -> {
                    // SKIPPED counts as success, so local state is cleared in that case too; any
                    // other result leaves it intact and reports false.
                    boolean isSuccess = (response.getResultType() == ApiResultType.SUCCESS
                            || response.getResultType() == ApiResultType.SKIPPED);
                    if (isSuccess) {
                        apiClient.notifyUninstall();
                    }
                    if (listener != null) {
                        listener.onUnregistered(isSuccess);
                    }
                    // The app-wide callback fires last, after local state is cleared and the
                    // listener has been told.
                    onRequestResponse(response);
                },
                component.getPlatformInfoProvider());

        // Sent directly rather than queued. If send returns false, the listener is told of the
        // failure immediately.
        if (!apiClient.send(component.getContext(), request) && null != listener) {
            listener.onUnregistered(false);
        }
    }

    /**
     * デバイストークンを通知する。
     * 送信後、{@link EventApiListener}でレスポンスを受け取る。
     * @param deviceToken     FCMトークン(Registration ID)。空の場合は送信しない。
     * @param country         国コード。空の場合は送信しない。
     * @param listener        リクエストの結果を受け取るリスナ
     */
    public void sendUidAndToken(String deviceToken, String country, EventApiListener listener) {
        // Returns without calling the listener, so callers get no result for empty input.
        if (TextUtils.isEmpty(deviceToken) || TextUtils.isEmpty(country)) {
            OmoteLog.e("国もしくはトークンが空です。キャンセルしました。");
            return;
        }
        // A repeat with unchanged token, country and viewer id is skipped by the request's context
        // check, not here.
        ApiPendingRequest request = EventApiPendingRequest.createRegisterTokenApiPendingRequest(
                new Date(),
                component.getPreference().getOmotenashiId(),
                component.getPersistentId(),
                deviceToken,
                country,
                response -> {
                    onRequestResponse(response);
                    OmoteLog.v("通信処理が完了しました");
                    if (listener != null) {
                        listener.onRequestResult(response.getResultType());
                    }
                },
                component.getPlatformInfoProvider());

        component.getApiClient().enqueuePendingRequest(
                component.getContext(), "RegisterToken", request);
    }

    /**
     * Wraps the raw response for the app; with no CallbackBlock set, the result is dropped.
     */
    private void onRequestResponse(ApiResponse response) {
        RequestResponse requestResponse = new RequestResponse(response);
        CallbackBlock callback = component.getCallbackBlock();
        if (callback != null) {
            callback.onRequestResult(requestResponse);
        }
    }

    private final Component component;
}
