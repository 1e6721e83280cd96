/*
 * Connects a Unity game to the Push notification library on Android. Calls from the game land on
 * the public methods, which mostly switch to the UI thread of UnityPlayer.currentActivity and
 * forward to Push with the application context. This object is handed to Push.initialize as the
 * PushCallback, so library events come back here only after one of the two initialize methods has
 * run. Each event is flattened into a string map, encoded by createJson and delivered through
 * UnitySendMessage to the game object named by OmotenashiBase. The shared OmotenashiBase must have
 * its core ready before that initialize task runs.
 */
package jp.zenvanex.omotenashi.unity;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.text.format.DateFormat;

import com.google.firebase.FirebaseOptions;
import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import jp.zenvanex.omotenashi.core.OmoteLog;
import jp.zenvanex.omotenashi.core.Omotenashi;
import jp.zenvanex.omotenashi.push.LocalNotificationPriority;
import jp.zenvanex.omotenashi.push.Push;
import jp.zenvanex.omotenashi.push.PushCallback;
import jp.zenvanex.omotenashi.push.PushLocalDataModel;
import jp.zenvanex.omotenashi.push.PushRemoteDataModel;

import org.json.JSONException;
import org.json.JSONObject;

public class OmotenashiPush implements PushCallback {
    /**
     * Method names on the Unity side that UnitySendMessage calls by name, so each must match a
     * method on the receiving game object.
     */
    private final static String CALLBACK_METHOD_LAUNCH_PUSH = "CallbackOnLaunchFromPushNotification";
    private final static String CALLBACK_METHOD_LAUNCH_LOCAL = "CallbackOnLaunchFromLocalNotification";
    private final static String CALLBACK_METHOD_TOKEN_RECEIVED = "CallbackOnTokenReceived";
    private final static String CALLBACK_METHOD_RECEIVED_PUSH_RECEIVED_FOREGROUND = "CallbackOnReceivedPushNotificationInForeground";
    private final static String CALLBACK_METHOD_RECEIVED_LOCAL_RECEIVED_FOREGROUND = "CallbackOnReceivedLocalNotificationInForeground";
    private final static String CALLBACK_METHOD_NOTIFICATION_ENABLE_CHANGED = "CallbackOnNotificationEnableChanged";
    private final static String CALLBACK_METHOD_NOTIFICATION_COUNTRY_CHANGED = "CallbackOnNotificationCountryChanged";
    /**
     * JSON keys of the payloads that the callbacks below build.
     */
    private final static String MAPDATA_ID = "id";
    private final static String MAPDATA_SCHEDULED = "scheduled";
    private final static String MAPDATA_MESSAGE = "message";
    private final static String MAPDATA_IMAGE = "image";
    private final static String MAPDATA_TITLE = "title";
    private final static String MAPDATA_EXTRA = "extra";
    private final static String MAPDATA_SCHEDULE_ID = "scheduleId";
    private final static String MAPDATA_LABEL = "label";
    /**
     * Request code passed to requestPermissions, which the Activity's permission result callback
     * gets back to identify this request.
     */
    public final static int PERMISSIONS_REQUEST_CODE_POST_NOTIFICATION = 101;

    /**
     * Read only inside the initialize tasks, not in the constructor, so the core only has to exist
     * by the time that UI-thread task runs.
     */
    private final OmotenashiBase base;

    public OmotenashiPush(OmotenashiBase base) {
        this.base = base;
    }

    public void initialize(String apiKey, String projectId, String applicationId, String gcmSenderId) {
        final Activity currentActivity = UnityPlayer.currentActivity;
        // The task runs on the UI thread, so the IllegalStateException below is thrown there and
        // not back to the caller of initialize.
        currentActivity.runOnUiThread(() -> {
            Omotenashi omotenashi = base.getCore();
            if (omotenashi == null) {
                throw new IllegalStateException("OmotenashiBase should be initialized before OmotenashiPush.");
            }

            // Options built from the four arguments, in contrast to the null options passed by
            // initializeByDefaultFirebase.
            final FirebaseOptions remoteOptions = new FirebaseOptions.Builder()
                    .setApiKey(apiKey)
                    .setProjectId(projectId)
                    .setApplicationId(applicationId)
                    .setGcmSenderId(gcmSenderId)
                    .build();

            Push.initialize(currentActivity.getApplicationContext(), remoteOptions, this, omotenashi);
            // Both entry points call processIntent only after Push.initialize has registered this
            // callback and the core.
            Push.processIntent(currentActivity.getApplicationContext());
        });
    }

    public void initializeByDefaultFirebase() {
        final Activity currentActivity = UnityPlayer.currentActivity;
        currentActivity.runOnUiThread(() -> {
            Omotenashi omotenashi = base.getCore();
            if (omotenashi == null) {
                throw new IllegalStateException("OmotenashiBase should be initialized before OmotenashiPush.");
            }
            // Same steps as initialize, but with null options in place of built ones.
            Push.initialize(currentActivity.getApplicationContext(), null, this, omotenashi);
            Push.processIntent(currentActivity.getApplicationContext());
        });
    }

    /**
     * Keys with a null value are dropped, because org.json removes a key when put is given null.
     * For example, id n1, message hi and a null title give {"id":"n1","message":"hi"}. A put that
     * throws is logged and skipped, so one bad entry does not lose the rest. Key order follows the
     * HashMap and is not fixed.
     */
    private String createJson(Map<String, String> data) {
        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            try {
                jsonObject.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                OmoteLog.e("Cannot append JSON element: %s = %s", entry.getKey(), entry.getValue());
            }
        }
        return jsonObject.toString();
    }

    /**
     * Public Methods
     */
    public void focus() {
        // Repeats the processIntent step that both initialize methods take after setup, on the UI
        // thread.
        final Activity currentActivity = UnityPlayer.currentActivity;
        currentActivity.runOnUiThread(() ->
                Push.processIntent(currentActivity.getApplicationContext()));
    }

    /**
     * Getters like this run on the calling thread and return at once. The void methods instead
     * post to the UI thread and return before their work is done.
     */
    public static boolean isNotificationAuthorized() {
        return Push.isNotificationAuthorized(UnityPlayer.currentActivity.getApplicationContext());
    }

    public static void requestPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API level 33, so older versions
        // return without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;

        final String[] permissions = new String[]{Manifest.permission.POST_NOTIFICATIONS};
        final Activity currentActivity = UnityPlayer.currentActivity;
        currentActivity.runOnUiThread(() -> {
            currentActivity.requestPermissions(permissions, PERMISSIONS_REQUEST_CODE_POST_NOTIFICATION);
        });
    }

    public boolean canScheduleExactAlarms() {
        return Push.canScheduleExactAlarms(UnityPlayer.currentActivity.getApplicationContext());
    }

    public void cancelAllLocalNotification() {
        final Activity currentActivity = UnityPlayer.currentActivity;
        currentActivity.runOnUiThread(() -> {
            Push.cancelAllLocalNotification(currentActivity.getApplicationContext());
        });
    }

    public void cancelLocalNotification(String label) {
        // A null label is logged and dropped instead of being forwarded.
        if (label == null) {
            OmoteLog.e("ローカル通知キャンセルのラベルが不正であるためキャンセルしません");
            return;
        }

        final Activity currentActivity = UnityPlayer.currentActivity;
        currentActivity.runOnUiThread(() -> {
            Push.cancelLocalNotification(currentActivity.getApplicationContext(), label);
        });
    }

    public boolean isNotificationsEnabled() {
        return Push.isRemoteNotificationEnabled(UnityPlayer.currentActivity.getApplicationContext());
    }

    public void openExactAlarmSettings() {
        final Activity currentActivity = UnityPlayer.currentActivity;
        currentActivity.runOnUiThread(() -> {
            Push.openExactAlarmSettings(currentActivity.getApplicationContext());
        });
    }

    public void removeAllDeliveredNotifications() {
        final Activity currentActivity = UnityPlayer.currentActivity;
        currentActivity.runOnUiThread(() -> {
            Push.removeAllDeliveredNotifications(currentActivity.getApplicationContext());
        });
    }

    public void rescheduleLocalNotification() {
        final Activity currentActivity = UnityPlayer.currentActivity;
        currentActivity.runOnUiThread(() -> {
            Push.rescheduleLocalNotification(currentActivity.getApplicationContext());
        });
    }

    public void scheduleLocalNotification(String label,
                                          String id,
                                          long scheduledTime,
                                          String message,
                                          int priority,
                                          int badgeNumber,
                                          String imagePath,
                                          String extraJson) {
        // Only id, message and extraJson are checked; label and imagePath are forwarded even when
        // null.
        if (id == null || message == null || extraJson == null) {
            OmoteLog.e("ローカル通知登録時の引数が不正であるため登録をキャンセルします");
            return;
        }

        final Activity currentActivity = UnityPlayer.currentActivity;
        currentActivity.runOnUiThread(() -> {
            Calendar calendar = Calendar.getInstance();
            // scheduledTime is in seconds and becomes milliseconds here, for example 90 gives
            // 90000 ms, in a Calendar using the default time zone.
            calendar.setTimeInMillis(scheduledTime * 1000);

            // The raw int priority is converted through
            // LocalNotificationPriority.PRIORITY_FROM_VALUE before the call.
            Push.scheduleLocalNotification(
                    currentActivity.getApplicationContext(),
                    id,
                    message,
                    calendar,
                    label,
                    LocalNotificationPriority.PRIORITY_FROM_VALUE(priority),
                    badgeNumber,
                    imagePath,
                    extraJson
            );
        });
    }

    public void setNotificationsEnabled(boolean enabled) {
        final Activity currentActivity = UnityPlayer.currentActivity;
        currentActivity.runOnUiThread(() -> {
            Push.setNotificationsEnabled(currentActivity.getApplicationContext(), enabled);
        });
    }

    public void updateCountry(String country) {
        // A null country returns without the error log that the other argument checks write.
        if (country == null) {
            return;
        }
        // Push.updateCountry takes no context, unlike the other forwarded calls.
        UnityPlayer.currentActivity.runOnUiThread(() -> Push.updateCountry(country));
    }

    /**
     * PushCallback
     */
    @Override
    public void onRemoteNotificationReceivedInBackground(PushRemoteDataModel pushRemoteDataModel) {
        // Do nothing.
    }

    @Override
    public void onRemoteNotificationReceivedInForeground(PushRemoteDataModel push) {
        // A null id, message or title drops out in createJson. extra is converted with toString
        // only when present.
        final Map<String, String> data = new HashMap<>();
        data.put(MAPDATA_ID, push.getNotificationId());
        data.put(MAPDATA_MESSAGE, push.getMessage());
        data.put(MAPDATA_TITLE, push.getTitle());
        if (push.getExtra() != null) {
            data.put(MAPDATA_EXTRA, push.getExtra().toString());
        }

        String dataString = createJson(data);
        // Sent on whatever thread the library calls this on, unlike onRegistrationTokenReceived,
        // which posts to the UI thread.
        UnityPlayer.UnitySendMessage(OmotenashiBase.getGameObjectName(), CALLBACK_METHOD_RECEIVED_PUSH_RECEIVED_FOREGROUND, dataString);
    }

    @Override
    public void onLocalNotificationReceivedInBackground(PushLocalDataModel pushLocalDataModel) {
        // Do nothing.
    }

    @Override
    public void onLocalNotificationReceivedInForeground(PushLocalDataModel pushLocalDataModel) {
        // The scheduled time is formatted as date and time joined by a literal T, with no zone
        // offset in the string.
        String scheduleAt = DateFormat.format("yyyy-MM-dd'T'kk:mm:ss", pushLocalDataModel.getScheduledAt()).toString();
        final Map<String, String> data = new HashMap<>();
        data.put(MAPDATA_SCHEDULE_ID, pushLocalDataModel.getScheduledId());
        // The label key carries the model's getId, while scheduleId carries getScheduledId.
        data.put(MAPDATA_LABEL, pushLocalDataModel.getId());
        data.put(MAPDATA_SCHEDULED, scheduleAt);
        data.put(MAPDATA_MESSAGE, pushLocalDataModel.getMessage());
        data.put(MAPDATA_EXTRA, pushLocalDataModel.getExtraString());
        String dataString = createJson(data);
        UnityPlayer.UnitySendMessage(OmotenashiBase.getGameObjectName(), CALLBACK_METHOD_RECEIVED_LOCAL_RECEIVED_FOREGROUND, dataString);
    }

    @Override
    public void onLaunchFromRemotePushNotification(PushRemoteDataModel push) {
        final Map<String, String> data = new HashMap<>();
        data.put(MAPDATA_ID, push.getNotificationId());
        data.put(MAPDATA_MESSAGE, push.getMessage());
        data.put(MAPDATA_TITLE, push.getTitle());
        if (push.getExtra() != null) {
            data.put(MAPDATA_EXTRA, push.getExtra().toString());
        }

        String dataString = createJson(data);
        UnityPlayer.UnitySendMessage(OmotenashiBase.getGameObjectName(), CALLBACK_METHOD_LAUNCH_PUSH, dataString);
    }

    @Override
    public void onLaunchFromLocalNotification(PushLocalDataModel pushLocalDataModel) {
        // Same mapping as the foreground case, with title and image added to the payload.
        String scheduleAt = DateFormat.format("yyyy-MM-dd'T'kk:mm:ss", pushLocalDataModel.getScheduledAt()).toString();
        final Map<String, String> data = new HashMap<>();
        data.put(MAPDATA_SCHEDULE_ID, pushLocalDataModel.getScheduledId());
        data.put(MAPDATA_LABEL, pushLocalDataModel.getId());
        data.put(MAPDATA_SCHEDULED, scheduleAt);
        data.put(MAPDATA_TITLE, pushLocalDataModel.getTitle());
        data.put(MAPDATA_MESSAGE, pushLocalDataModel.getMessage());
        data.put(MAPDATA_IMAGE, pushLocalDataModel.getImagePath());
        data.put(MAPDATA_EXTRA, pushLocalDataModel.getExtraString());
        String dataString = createJson(data);
        UnityPlayer.UnitySendMessage(OmotenashiBase.getGameObjectName(), CALLBACK_METHOD_LAUNCH_LOCAL, dataString);
    }

    @Override
    public void onRegistrationTokenReceived(String token) {
        // The only callback that posts its UnitySendMessage through runOnUiThread. The token is
        // sent as a plain string, not as JSON.
        UnityPlayer.currentActivity.runOnUiThread(() ->
                UnityPlayer.UnitySendMessage(OmotenashiBase.getGameObjectName(),
                        CALLBACK_METHOD_TOKEN_RECEIVED, token));
    }

    @Override
    public void onNotificationEnableChanged(PushCallback.Result result) {
        final Map<String, String> data = new HashMap<>();
        // The result is reduced to its value as a string, for example a value of 1 gives
        // {"result":"1"}.
        data.put("result", String.valueOf(result.getResultValue()));
        String dataString = createJson(data);
        UnityPlayer.UnitySendMessage(OmotenashiBase.getGameObjectName(), CALLBACK_METHOD_NOTIFICATION_ENABLE_CHANGED, dataString);
    }

    @Override
    public void onNotificationCountryChanged(PushCallback.Result result) {
        final Map<String, String> data = new HashMap<>();
        // Same payload shape as onNotificationEnableChanged; only the Unity method name differs.
        data.put("result", String.valueOf(result.getResultValue()));
        String dataString = createJson(data);
        UnityPlayer.UnitySendMessage(OmotenashiBase.getGameObjectName(), CALLBACK_METHOD_NOTIFICATION_COUNTRY_CHANGED, dataString);
    }
}
