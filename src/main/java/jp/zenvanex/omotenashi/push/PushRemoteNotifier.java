/*
 * Builds and posts the system notification for one remote push message. The constructor packs
 * title, message, numeric id and the tap intent into a NotifierUtility, with no image path. show
 * fills a Notification.Builder with icon, color, title, text, category, priority, defaults and
 * auto-cancel, then notify sets the channel and posts it. With a large image URL, posting waits
 * for an asynchronous image load and uses a big-picture style; otherwise it posts at once with a
 * big-text style and the current time. A non-integer notification id leaves the utility null, so
 * nothing is posted.
 */
package jp.zenvanex.omotenashi.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import jp.zenvanex.omotenashi.NotificationConfig;
import jp.zenvanex.omotenashi.core.OmoteLog;

class PushRemoteNotifier {

    /**
     * Null when notification_id did not parse as an int; show and notify both stop on null.
     */
    private NotifierUtility _notifierUtility;
    private final PushRemoteDataModel _model;
    private final NotificationConfig _notificationConfig;

    /**
     * PushRemoteNotifierを初期化する.
     */
    public PushRemoteNotifier(
            @NonNull Context context,
            @NonNull PushRemoteDataModel model,
            @NonNull Intent contentIntent,
            @NonNull NotificationConfig notificationConfig
    ) {
        _model = model;
        _notificationConfig = notificationConfig;
        try {
            _notifierUtility = new NotifierUtility(
                    context,
                    model.getTitle(),
                    model.getMessage(),
                    Integer.parseInt(model.getNotificationId()),
                    null,
                    contentIntent
            );
        } catch (NumberFormatException e) {
            OmoteLog.e("Notification ID should be an integer: %s", model.getNotificationId());
        }
    }

    /**
     * Maps the model category to the platform category string. A null result makes setCategory
     * leave the builder untouched.
     */
    private String getCategoryValue(@Nullable PushRemoteDataModel.CategoryType category) {
        if (category == null) {
            return null;
        }

        switch (category) {
            case PROMO:
                return Notification.CATEGORY_PROMO;
            case SOCIAL:
                return Notification.CATEGORY_SOCIAL;
            default:
                return null;
        }
    }

    /**
     * Below Android O the enum picks the builder priority: LOW gives PRIORITY_LOW, and null gives
     * PRIORITY_DEFAULT. From O on it always returns PRIORITY_DEFAULT, since there the channel's
     * importance governs.
     */
    private int getPriorityValue(@Nullable PushRemoteDataModel.PriorityType priority) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (priority == null) {
                return Notification.PRIORITY_DEFAULT;
            } else {
                switch (priority) {
                    case LOW:
                        return Notification.PRIORITY_LOW;
                    case HIGH:
                        return Notification.PRIORITY_HIGH;
                    default:
                        return Notification.PRIORITY_DEFAULT;
                }
            }
        } else {
            return Notification.PRIORITY_DEFAULT;
        }
    }

    private void notify(
            @NonNull Notification.Builder builder,
            @NonNull PushRemoteDataModel model
    ) {
        if (_notifierUtility == null) {
            OmoteLog.e("PushRemoteNotifier has not be initialized. (_notifierUtility is null)");
            return;
        }

        NotificationManager notificationManager = _notifierUtility.getManager();
        if (notificationManager == null) {
            OmoteLog.e("NotificationManager has not be initialized. (notificationManager is null)");
            return;
        }

        // On O and later the channel is set on the builder just before it is built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(_notificationConfig.getNotificationChannelId());
        }

        // The load callback captures the builder and manager and builds and posts only once the
        // bitmap arrives; until then nothing is shown.
        if (model.getLargeImageUrl() != null) {
            new UtilImageLoader(
                    bitmap -> {
                        _notifierUtility.setBigPictureStyle(builder, bitmap);

                        int id = _notifierUtility.getNotificationId();
                        notificationManager.notify(id, builder.build());
                    }
            ).loadAsync(model.getLargeImageUrl());
        } else {
            // Text-only path: expandable big text, with the posting time as the timestamp.
            _notifierUtility.setBigTextStyle(builder);
            builder.setWhen(System.currentTimeMillis());
            builder.setShowWhen(true);

            int id = _notifierUtility.getNotificationId();
            notificationManager.notify(id, builder.build());
        }
    }

    private void setCategory(
            @NonNull PushRemoteDataModel model,
            @NonNull Notification.Builder builder
    ) {
        String category = getCategoryValue(model.getCategory());
        if (category == null) {
            return;
        }

        builder.setCategory(category);
    }

    private void setPriority(
            @NonNull PushRemoteDataModel model,
            @NonNull Notification.Builder builder
    ) {
        // Priority is applied only below O, so getPriorityValue's O branch is never reached from
        // here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setPriority(getPriorityValue(model.getPriority()));
        }
    }

    public
    @RequiresApi(Build.VERSION_CODES.HONEYCOMB)
    void show(@NonNull ConfigModel configModel) {
        if (_notifierUtility == null) {
            OmoteLog.e("PushRemoteNotifier has not be initialized. (_notifierUtility is null)");
            return;
        }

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

        // Category and priority come from the v2 section; each is skipped or set to the default
        // when that section was absent.
        setCategory(_model, builder);
        setPriority(_model, builder);

        // set default route and other flags
        _notifierUtility.setDefaults(configModel, builder);

        // autocancel
        builder.setAutoCancel(true);

        _notifierUtility.setContentIntent(builder);

        notify(builder, _model);
    }
}
