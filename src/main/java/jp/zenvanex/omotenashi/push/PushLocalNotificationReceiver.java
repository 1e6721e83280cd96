/*
 * Receives the broadcast fired when a scheduled local notification comes due. It first marks the
 * scheduled entry complete using the intent's action, then parses the JSON envelope and clears
 * passed and duplicate entries. It tells the registered callback whether the app is in the
 * foreground or the background. Only in the background does it post a system notification, whose
 * tap launches the configured activity with the same action.
 */
package jp.zenvanex.omotenashi.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import jp.zenvanex.omotenashi.NotificationConfig;
import jp.zenvanex.omotenashi.core.OmoteLog;

import org.json.JSONException;
import org.json.JSONObject;

public class PushLocalNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        OmoteLog.d("Local Notification Received.");

        // The action is required: it identifies the scheduled entry to complete and is copied onto
        // the launch intent.
        if (context == null || intent == null || intent.getAction() == null) {
            OmoteLog.d("Received null context or intent.");
            return;
        }

        String envelop = intent.getStringExtra(PushLocalDataModel.LOCAL_DATA_KEY);
        // Without a payload nothing else happens, not even the completion step below.
        if (envelop == null) {
            return;
        }
        NotificationConfig notificationConfig = Push.getNotificationConfig(context);

        // Completion runs before parsing, so an envelope that later fails to parse still marks the
        // entry done.
        PushInternal.completeLocalNotification(context, intent.getAction());

        OmoteLog.d(envelop);
        try {
            PushLocalDataModel dataModel = PushLocalDataModel.fromJson(new JSONObject(envelop));
            PushInternal.removePassedAndSameNotification(context, dataModel);
            boolean isForeground = AppForegroundDetector.isAppForeground(context);

            PushCallback callback = PushInternal.getInstance().getCallback();
            if (callback != null) {
                if (isForeground) {
                    callback.onLocalNotificationReceivedInForeground(dataModel);
                } else {
                    callback.onLocalNotificationReceivedInBackground(dataModel);
                }
            } else {
                OmoteLog.v("PushInternal is not initialized.");
            }

            // In the foreground only the callback hears about the notification; a system
            // notification is built only when the app is in the background.
            if (!isForeground) {
                Intent activityIntent = new Intent();

                ConfigModel configModel = new ConfigModel(context);
                activityIntent.setClassName(context.getPackageName(),
                                            configModel.getTargetLaunchActivityName(notificationConfig.useIntentProxyActivity()));
                activityIntent.setAction(intent.getAction());
                activityIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                activityIntent.setFlags(configModel.getIntentFlags(notificationConfig.useIntentProxyActivity()));
                Bundle bundle = AppLaunchIntentFactory.createBundleExtra(intent.getAction(),
                                                                         dataModel);
                activityIntent.putExtras(bundle);

                new PushLocalNotifier(
                        context,
                        dataModel,
                        activityIntent,
                        notificationConfig
                ).show(new ConfigModel(context));
            }

        } catch (JSONException e) {
            // A malformed or incomplete envelope is only logged here; both the callback and the
            // system notification are skipped.
            OmoteLog.printStackTrace(e);
        }
    }

}
