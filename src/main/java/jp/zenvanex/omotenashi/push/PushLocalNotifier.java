/*
 * Builds and posts the system notification for one local notification. The constructor packs the
 * model's title, message, numeric id and image path, together with the tap intent, into a
 * NotifierUtility. show fills a Notification.Builder from ConfigModel and NotificationConfig, then
 * notify posts it under that id. If the id is not an integer, the utility stays null and show logs
 * and returns without posting.
 */
package jp.zenvanex.omotenashi.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import jp.zenvanex.omotenashi.NotificationConfig;
import jp.zenvanex.omotenashi.core.OmoteLog;

class PushLocalNotifier {

    /**
     * Null when the notification id failed to parse; show and notify check this before doing
     * anything.
     */
    private NotifierUtility _notifierUtility;
    private final NotificationConfig _notificationConfig;

    /**
     * PushLocalNotifierを初期化する.
     */
    public PushLocalNotifier(
            @NonNull Context context,
            @NonNull PushLocalDataModel dataModel,
            @NonNull Intent contentIntent,
            @NonNull NotificationConfig notificationConfig
    ) {
        _notificationConfig = notificationConfig;

        try {
            _notifierUtility = new NotifierUtility(
                    context,
                    dataModel.getTitle(),
                    dataModel.getMessage(),
                    Integer.parseInt(dataModel.getNotificationId()),
                    dataModel.getImagePath(),
                    contentIntent
            );
        } catch (NumberFormatException e) {
            OmoteLog.e("Notification ID should be an integer: %s", dataModel.getNotificationId());
        }
    }

    private void notify(
            @NonNull Notification.Builder builder
    ) {
        if (_notifierUtility == null) {
            OmoteLog.e("PushRemoteNotifier has not be initialized. (_notifierUtility is null)");
            return;
        }

        NotificationManager notificationManager = _notifierUtility.getManager();
        if (notificationManager == null) {
            OmoteLog.e("notificationManager is null");
            return;
        }

        int id = _notifierUtility.getNotificationId();
        notificationManager.notify(id, builder.build());
    }

    public
    @RequiresApi(Build.VERSION_CODES.HONEYCOMB)
    void show(@NonNull ConfigModel configModel) {
        if (_notifierUtility == null) {
            OmoteLog.e("PushLocalNotifier has not be initialized. (_notifierUtility is null)");
            return;
        }

        // The channel id is passed to the builder factory here and set again below on Android O
        // and later.
        Notification.Builder builder = _notifierUtility.createBuilder(_notificationConfig.getNotificationChannelId());
        builder.setSmallIcon(configModel.getNotificationSmallIcon());

        if (_notificationConfig.hasCommonNotificationIconColor()) {
            builder.setColor(_notificationConfig.getCommonNotificationIconColor());
        }

        builder.setTicker(configModel.getNotificationTitle());

        // set large icon
        _notifierUtility.setLargeIcon(configModel, builder);

        _notifierUtility.setMessageTitle(configModel, builder);
        builder.setContentText(_notifierUtility.getMessageText());

        // set default route and other flags
        _notifierUtility.setDefaults(configModel, builder);

        // autocancel
        builder.setAutoCancel(true);

        _notifierUtility.setContentIntent(builder);
        _notifierUtility.setBigTextStyle(builder);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(_notificationConfig.getNotificationChannelId());
        }

        // The timestamp shown is the moment of posting, not the scheduled time held in the model.
        builder.setWhen(System.currentTimeMillis());
        builder.setShowWhen(true);

        notify(builder);
    }
}
