/*
 * Public static entry points for push and local notifications. Most calls forward to PushInternal,
 * either to its static helpers or to the singleton from PushInternal.getInstance(). Intent parsing
 * goes straight to PushLocalDataModel and PushRemoteDataModel, while the exact-alarm settings
 * screen and the authorization check are handled here. Both scheduleLocalNotification overloads
 * end in the same PushInternal call with an absolute Calendar.
 */
package jp.zenvanex.omotenashi.push;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.FirebaseOptions;

import java.util.Calendar;

import jp.zenvanex.omotenashi.NotificationConfig;
import jp.zenvanex.omotenashi.core.NotificationStatus;
import jp.zenvanex.omotenashi.core.Omotenashi;

public class Push {
    /**
     * Indicates whether or not the app can schedule exact alarms.
     * @param context Context
     * @return true if app can schedule exact alarms
     */
    public static boolean canScheduleExactAlarms(@NonNull Context context) {
        return PushInternal.canScheduleExactAlarms(context);
    }

    /**
     * Cancels all local notifications managed by this library.
     * @param context Context
     */
    public static void cancelAllLocalNotification(@NonNull Context context) {
        PushInternal.cancelAllLocalNotification(context);
    }

    /**
     * Cancels the local notification specified by {@code label}.
     *
     * @param context Context
     * @param label Label of notification you want to remove
     * @return result of the cancellation
     */
    public static boolean cancelLocalNotification(@NonNull Context context, @NonNull String label) {
        return PushInternal.cancelLocalNotification(context, label);
    }

    /**
     * Reads the status from the PushInternal singleton obtained through getInstance().
     */
    public static InitializedStatus getInitializedStatus() {
        return PushInternal.getInstance().getInitializedStatus();
    }

    /**
     * Get data model of local notification
     * @param intent Intent
     * @return PushLocalDataModel
     */
    public static PushLocalDataModel getLocalNotificationData(@NonNull Intent intent) {
        // Parses the intent directly through PushLocalDataModel; no PushInternal state is read
        // here.
        return PushLocalDataModel.fromIntent(intent);
    }

    /**
     * Returns a description of the local notifications managed by this library.
     * @param context Context
     * @return description string
     */
    public static String getLocalNotificationDescription(@NonNull Context context) {
        return PushInternal.getLocalNotificationDescription(context);
    }

    /**
     * Return current {@link NotificationConfig}.
     * @param context Context
     * @return {@link NotificationConfig}
     */
    public static NotificationConfig getNotificationConfig(@NonNull Context context) {
        return PushInternal.getInstance().getNotificationConfig(context);
    }

    /**
     * Get data model of remote notification.
     * @param intent Intent
     * @return PushRemoteDataModel
     */
    public static PushRemoteDataModel getRemoteNotificationData(@NonNull Intent intent) {
        // Like getLocalNotificationData, this bypasses PushInternal and hands only the intent to
        // the data model.
        return PushRemoteDataModel.fromIntent(intent);
    }

    /**
     * Get target SDK version.
     * @param context Context
     * @return target SDK Version
     */
    public static int getTargetSdkVersion(@NonNull Context context) {
        return PushInternal.getTargetSdkVersion(context);
    }

    /**
     * Initialize push notification function with the given {@link FirebaseOptions}.
     *
     * @param applicationContext ApplicationContext
     * @param firebaseOptions {@link FirebaseOptions}
     * @param pushCallback implementation of {@link PushCallback}
     * @param omotenashi Omotenashi
     */
    public static void initialize(@NonNull Context applicationContext, @NonNull FirebaseOptions firebaseOptions, @Nullable PushCallback pushCallback, @NonNull Omotenashi omotenashi) {
        // pushCallback may be null; the options, callback and Omotenashi instance are all handed
        // to the singleton.
        PushInternal.getInstance().initialize(applicationContext, firebaseOptions, pushCallback, omotenashi);
    }

    /**
     * Returns whether the current notification status is {@link NotificationStatus#AUTHORIZED}.
     * @param context Context
     * @return boolean
     */
    public static boolean isNotificationAuthorized(@NonNull Context context) {
        // Only AUTHORIZED counts as true; every other status from getCurrentStatus gives false.
        return NotificationStatus.getCurrentStatus(context) == NotificationStatus.AUTHORIZED;
    }

    /**
     * Check if remote notification is enabled.
     * @param context Context
     * @return true if remote notification is enabled
     */
    public static boolean isRemoteNotificationEnabled(@NonNull Context context) {
        return PushInternal.getInstance().isRemoteNotificationEnabled(context);
    }

    /**
     * Opens {@code android.settings.REQUEST_SCHEDULE_EXACT_ALARM} settings if OS version is greater or equals than {@code android.os.Build.VERSION_CODES.S} (api 31).
     * @param context Context
     */
    public static void openExactAlarmSettings(@NonNull Context context) {
        // Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM was added in API 31, so older versions
        // return without starting anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
        // The package URI opens this app's own page rather than a general list.
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        // NEW_TASK is needed because the context may be an application context, and starting an
        // activity from outside an Activity without it throws.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Handles the click of a notification.
     * @param context ApplicationContext
     */
    public static void processIntent(@NonNull  Context context) {
        // This overload takes no intent; the other processIntent overload also passes the launch
        // intent.
        PushInternal.getInstance().processIntent(context);
    }

    /**
     * Remove all delivered notifications.
     * @param context Context
     */
    public static void removeAllDeliveredNotifications(@NonNull Context context) {
        PushInternal.removeAllDeliveredNotifications(context);
    }

    /**
     * Re register all local notifications.
     * @param context Context
     */
    public static void rescheduleLocalNotification(@NonNull Context context) {
        // The same PushInternal call that NotificationResetReceiver makes after boot, time changes
        // and package updates.
        PushInternal.rescheduleLocalNotification(context);
    }

    /**
     * Reset push module with the given Omotenashi.
     * @param omotenashi Omotenashi
     */
    public static void resetOmotenashi(@NonNull Omotenashi omotenashi) {
        PushInternal.resetOmotenashi(omotenashi);
    }

    /**
     * Schedules displaying a notification after a specified number of milliseconds,
     * rounded down to whole seconds.
     *
     * @param context Context
     * @param title Title
     * @param message Message
     * @param afterMilliseconds Will be delivered notification after this many milliseconds.
     * @param label A label to manage the notification.
     * @param priority Priority
     * @param notificationId NotificationId
     * @param imagePath Icon Image path.
     * @param extra Extra String
     */
    public static void scheduleLocalNotification(@NonNull Context context,
                                                 @NonNull String title,
                                                 @NonNull String message,
                                                 long afterMilliseconds,
                                                 @NonNull String label,
                                                 @NonNull LocalNotificationPriority priority,
                                                 int notificationId,
                                                 @NonNull String imagePath,
                                                 @Nullable String extra) {
        Calendar startTrigger = Calendar.getInstance();
        // The delay is cut to whole seconds before being added to the current time: 90,500 ms adds
        // 90 seconds, 999 ms adds none so the trigger is now, and -1,500 ms adds -1 second because
        // long division truncates toward zero.
        startTrigger.add(Calendar.SECOND, (int)(afterMilliseconds / 1000L));
        PushInternal.scheduleLocalNotification(context, title, message, startTrigger, label, priority, notificationId, imagePath, extra);
    }

    /**
     * Send push notification settings status.
     * @param isEnabled boolean
     */
    public static void sendIsEnablePush(boolean isEnabled) {
        PushInternal.getInstance().sendIsEnablePush(isEnabled);
    }

    /**
     * Send uid and push token.
     * @param uid uid
     * @param pushToken push token
     */
    public static void sendUidAndToken(@NonNull String uid, String pushToken) {
        PushInternal.getInstance().sendUidAndToken(uid, pushToken);
    }

    /**
     * Enable or disable notifications.
     *
     * @param context Context
     * @param isEnabled true to enable, false to disable
     */
    public static void setNotificationsEnabled(@NonNull Context context, boolean isEnabled) {
        PushInternal.getInstance().setNotificationsEnabled(context, isEnabled);
    }

    /**
     * Start push with the given sender id.
     *
     * @param senderId Sender id
     */
    public static void startPush(@NonNull String senderId) {
        PushInternal.getInstance().startPush(senderId);
    }

    /**
     * Update country information.
     *
     * @param country Country code
     */
    public static void updateCountry(String country) {
        PushInternal.getInstance().updateCountry(country);
    }

    /**
     * Handles the click of a notification.
     *
     * @param applicationContext ApplicationContext
     * @param launchIntent intent extracted from Activity#getIntent or onReceive()
     */
    public static void processIntent(@NonNull Context applicationContext, @NonNull Intent launchIntent) {
        PushInternal.getInstance().processIntent(applicationContext, launchIntent);
    }

    /**
     * Schedules displaying a notification at specified time.
     *
     * @param context Context
     * @param title Title
     * @param message Message
     * @param startTrigger The date and time at which the notification will be delivered.
     * @param label A label to manage the notification.
     * @param priority Priority
     * @param notificationId NotificationId
     * @param imagePath Icon Image path.
     * @param extra Extra String
     */
    public static void scheduleLocalNotification(@NonNull Context context,
                                                 @NonNull String title,
                                                 @NonNull String message,
                                                 @NonNull Calendar startTrigger,
                                                 @NonNull String label,
                                                 @NonNull LocalNotificationPriority priority,
                                                 int notificationId,
                                                 @NonNull String imagePath,
                                                 @Nullable String extra) {
        // This overload does no conversion; the other one computes its Calendar from a millisecond
        // delay.
        PushInternal.scheduleLocalNotification(context, title, message, startTrigger, label, priority, notificationId, imagePath, extra);
    }
}
