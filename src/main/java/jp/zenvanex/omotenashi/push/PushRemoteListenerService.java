/*
 * Turns incoming Firebase Cloud Messaging data messages into callbacks and system notifications.
 * onMessageReceived rebuilds a nested JSON object from the string-valued "message", "v2" and
 * "extra" data fields and parses it into a PushRemoteDataModel. It posts the callback to the main
 * thread. It posts a notification through PushRemoteNotifier only when the message text is
 * non-empty and the app is in the background. onNewToken passes every refreshed token, empty or
 * not, to PushInternal for registration.
 */
package jp.zenvanex.omotenashi.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import jp.zenvanex.omotenashi.NotificationConfig;
import jp.zenvanex.omotenashi.core.OmoteLog;

import org.json.JSONException;
import org.json.JSONObject;

public class PushRemoteListenerService extends FirebaseMessagingService {

    /**
     * Maps a RemoteMessage priority constant to a label used only for logging; any other value
     * becomes "PRIORITY_UNKNOWN".
     */
    private String getPriorityString(int priority) {
        String str;

        switch (priority) {
            case RemoteMessage.PRIORITY_HIGH:
                str = "PRIORITY_HIGH";
                break;
            case RemoteMessage.PRIORITY_NORMAL:
                str = "PRIORITY_NORMAL";
                break;
            default:
                str = "PRIORITY_UNKNOWN";
                break;
        }
        return str;
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Map<String, String> remoteData = remoteMessage.getData();
        int originalPriority = remoteMessage.getOriginalPriority();
        int priority = remoteMessage.getPriority();

        ConfigModel configModel = new ConfigModel(getApplicationContext());
        NotificationConfig notificationConfig = Push.getNotificationConfig(getApplicationContext());

        OmoteLog.v("Remote Notification Received: %s", remoteData.toString());
        OmoteLog.v(
                "OrigianlPriority: %s  Priority: %s",
                getPriorityString(originalPriority),
                getPriorityString(priority)
        );

        try {
            String messageSection = remoteData.get("message");
            String v2Section = remoteData.get("v2");
            String extraSection = remoteData.get(PushRemoteDataModel.EXTRA_KEY);

            if (messageSection == null) {
                OmoteLog.e("Remote Notification contains no data.");
                return;
            }

            // Each data value arrives as a JSON string. It is parsed into an object here because
            // PushRemoteDataModel.fromJson reads the sections with getJSONObject and
            // optJSONObject.
            JSONObject jsonObject = new JSONObject();
            JSONObject messageJSONObject = new JSONObject(messageSection);
            jsonObject.put("message", messageJSONObject);
            if (v2Section != null) {
                jsonObject.put("v2", new JSONObject(v2Section));
            }
            if (extraSection != null) {
                jsonObject.put(PushRemoteDataModel.EXTRA_KEY, new JSONObject(extraSection));
            }

            final PushRemoteDataModel dataModel = PushRemoteDataModel.fromJson(jsonObject);

            boolean isForeground = AppForegroundDetector.isAppForeground(getApplicationContext());

            final PushCallback callback = PushInternal.getInstance().getCallback();
            if (callback != null) {
                // onMessageReceived runs off the main thread, so the callback is posted to the
                // main looper. The foreground flag is read before posting and captured by the
                // lambda.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    if (isForeground) {
                        callback.onRemoteNotificationReceivedInForeground(dataModel);
                    } else {
                        callback.onRemoteNotificationReceivedInBackground(dataModel);
                    }
                });
            } else {
                OmoteLog.v("PushInternal is not initialized.");
            }

            // The callback is already queued at this point, so a message with empty text still
            // reaches the app; only the system notification is skipped.
            if (TextUtils.isEmpty(messageJSONObject.getString("message"))) {
                OmoteLog.v("A notification with an empty message is treated as a \"Silent Notification.\"");
                return;
            }

            // In the foreground the app gets only the callback.
            if (isForeground) {
                return;
            }

            Context context = getApplicationContext();

            Intent intent = new Intent();
            intent.setClassName(context.getPackageName(), configModel.getTargetLaunchActivityName(notificationConfig.useIntentProxyActivity()));
            // The launch intent carries a fixed action string, unlike the local path, which copies
            // the incoming broadcast's action.
            intent.setAction(AppLaunchIntentFactory.REMOTE_NOTIFICATION_ACTION);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setFlags(configModel.getIntentFlags(notificationConfig.useIntentProxyActivity()));
            Bundle bundle = AppLaunchIntentFactory.createBundleExtra(dataModel);
            intent.putExtras(bundle);

            new PushRemoteNotifier(
                    context,
                    dataModel,
                    intent,
                    notificationConfig
            ).show(configModel);

        } catch (JSONException e) {
            // A malformed section or a missing required key ends handling here with only a stack
            // trace; if this happens during parsing, no callback is sent.
            OmoteLog.printStackTrace(e);
        }
    }


    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        if (TextUtils.isEmpty(token)) {
            OmoteLog.i("onNewToken received null string");
        } else {
            OmoteLog.i("onNewToken received token");
        }
        // The token is forwarded even when empty; the check above only changes which line is
        // logged.
        PushInternal.getInstance().registerTokenToOmotenashi(token);
    }

}
