/*
 * Reads push notification settings from the app's manifest metadata once, at construction, and
 * exposes them through plain getters. The title comes from the application label, and the launch
 * activity comes from metadata or from the package's launcher entry. Icons and the sound, vibrate
 * and lights switches come from metadata with defaults. Construction fails fast: a missing
 * small-icon key or no resolvable launch activity throws, so each new ConfigModel also checks the
 * configuration. Later getters combine these values into a notification default mask, a target
 * activity name and intent flags.
 */
package jp.zenvanex.omotenashi.push;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

import java.util.List;

import jp.zenvanex.omotenashi.core.AppControllerAccessor;
import jp.zenvanex.omotenashi.core.InvalidSettingException;
import jp.zenvanex.omotenashi.core.MetaDataAccessor;

class ConfigModel {
    // ------------------------------------------------------
    // Private static members
    // ------------------------------------------------------
    private static final String KEY_LAUNCH_ACTIVITY = "OMOTENASHI_PUSH_LAUNCH_ACTIVITY";
    private static final String KEY_RESCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED = "OMOTENASHI_RESCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED";
    // ------------------------------------------------------
    // Private instance members
    // ------------------------------------------------------
    private final String mNotificationTitle;
    private final String mLaunchActivity;
    private final int mNotificationSmallIcon;
    private final int mNotificationLargeIcon;
    private final boolean mNotificationEnableSound;
    private final boolean mNotificationEnableVibrate;
    private final boolean mNotificationEnableLights;
    private final boolean mRescheduleExactAlarmPermissionStateChanged;

    private final MetaDataAccessor mMetaDataAccessor;
    private final static String KEY_NOTIFICATION_SMALL_ICON = "OMOTENASHI_PUSH_NOTIFICATION_SMALLICON";
    private final static String KEY_NOTIFICATION_LARGE_ICON = "OMOTENASHI_PUSH_NOTIFICATION_LARGEICON";
    private final static String KEY_NOTIFICATION_ENABLE_SOUND = "OMOTENASHI_PUSH_NOTIFICATION_ENABLE_SOUND";
    private final static String KEY_NOTIFICATION_ENABLE_VIBRATE = "OMOTENASHI_PUSH_NOTIFICATION_ENABLE_VIBRATE";
    private final static String KEY_NOTIFICATION_ENABLE_LIGHTS = "OMOTENASHI_PUSH_NOTIFICATION_ENABLE_LIGHTS";

    ConfigModel(@NonNull Context context) {
        AppControllerAccessor appControllerAccessor = new AppControllerAccessor(context);
        // Must be set before the helper calls below, since each of them reads through this
        // accessor.
        mMetaDataAccessor = new MetaDataAccessor(appControllerAccessor);
        mNotificationTitle =
            appControllerAccessor.getPackageManager().getApplicationLabel(
                appControllerAccessor.getApplicationInfo()
            ).toString();
        mLaunchActivity = getLaunchActivityNameFromMetaData(
            appControllerAccessor.getPackageManager(), context.getPackageName());
        mNotificationSmallIcon = getNotificationSmallIconFromMetaData();
        mNotificationLargeIcon = getNotificationLargeIconFromMetaData(appControllerAccessor.getApplicationInfo());
        mNotificationEnableSound = getNotificationEnableSoundFromMetaData();
        mNotificationEnableVibrate = getNotificationEnableVibrateFromMetaData();
        mNotificationEnableLights = getNotificationEnableLightsFromMetaData();
        mRescheduleExactAlarmPermissionStateChanged = isRescheduleExactAlarmPermissionStateChangedFromMetaData();
    }

    @NonNull
    private String getLaunchActivityNameFromMetaData(PackageManager packageManager,
                                                     String ownPackageName) {

        // The empty default means an absent or empty key falls through to the launcher lookup
        // below.
        String activityName = mMetaDataAccessor.getString(KEY_LAUNCH_ACTIVITY, "");
        if (!TextUtils.isEmpty(activityName)) {
            return activityName;
        }

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Queries every MAIN/LAUNCHER activity and returns the first one in this app's package; if
        // the app declares several, the order of the query result decides which is used.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
        for (ResolveInfo info : list) {
            ActivityInfo activityInfo = info.activityInfo;
            if (ownPackageName.equals(activityInfo.packageName)) {

                return activityInfo.name;
            }
        }

        // Reached when metadata names no activity and the app has no launcher entry; the exception
        // propagates out of the constructor.
        throw new IllegalStateException("Launch activity is not defined.");
    }

    private boolean getNotificationEnableLightsFromMetaData() {
        return mMetaDataAccessor.getBoolean(KEY_NOTIFICATION_ENABLE_LIGHTS, true);
    }

    private boolean getNotificationEnableSoundFromMetaData() {
        return mMetaDataAccessor.getBoolean(KEY_NOTIFICATION_ENABLE_SOUND, true);
    }

    private boolean getNotificationEnableVibrateFromMetaData() {
        return mMetaDataAccessor.getBoolean(KEY_NOTIFICATION_ENABLE_VIBRATE, true);
    }

    @DrawableRes
    private int getNotificationLargeIconFromMetaData(ApplicationInfo applicationInfo) {
        // 0 counts as not set, so the app's own icon is used instead; a metadata value of 0
        // behaves the same as a missing key.
        int iconId = mMetaDataAccessor.getInt(KEY_NOTIFICATION_LARGE_ICON, 0);
        if (iconId == 0) {
            iconId = applicationInfo.icon;
        }
        return iconId;
    }

    @DrawableRes
    private int getNotificationSmallIconFromMetaData() {
        // Unlike the large icon there is no fallback: the key must be present or construction
        // fails with InvalidSettingException.
        if (!mMetaDataAccessor.containsKey(KEY_NOTIFICATION_SMALL_ICON)) {
            throw new InvalidSettingException(KEY_NOTIFICATION_SMALL_ICON,
                                              "is not properly defined in AndroidManifest.xml");
        }
        return mMetaDataAccessor.getInt(KEY_NOTIFICATION_SMALL_ICON, 0);
    }

    private boolean isRescheduleExactAlarmPermissionStateChangedFromMetaData() {
        // Defaults to false, while the three notification feature switches default to true.
        return mMetaDataAccessor.getBoolean(KEY_RESCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED, false);
    }

    int getDefaultNotificationOptions() {
        // Starts with all three defaults and clears the bit of each disabled feature; for example,
        // sound off with vibrate and lights on leaves DEFAULT_VIBRATE | DEFAULT_LIGHTS.
        int defaultMask = Notification.DEFAULT_SOUND
                | Notification.DEFAULT_VIBRATE
                | Notification.DEFAULT_LIGHTS;
        if (!mNotificationEnableSound) {
            defaultMask &= ~Notification.DEFAULT_SOUND;
        }
        if (!mNotificationEnableVibrate) {
            defaultMask &= ~Notification.DEFAULT_VIBRATE;
        }
        if (!mNotificationEnableLights) {
            defaultMask &= ~Notification.DEFAULT_LIGHTS;
        }
        return defaultMask;
    }

    @NonNull
    String getLaunchActivityName() {
        return mLaunchActivity;
    }

    @DrawableRes
    int getNotificationLargeIcon() {
        return mNotificationLargeIcon;
    }

    @DrawableRes
    int getNotificationSmallIcon() {
        return mNotificationSmallIcon;
    }

    @NonNull
    String getNotificationTitle() {
        return mNotificationTitle;
    }

    @NonNull
    String getTargetLaunchActivityName(boolean useLauncherActivity) {
        // In the launcher case notifications open AppLauncherActivity, which then forwards to the
        // configured launch activity.
        if (useLauncherActivity) {
            return AppLauncherActivity.class.getCanonicalName();
        } else {
            return getLaunchActivityName();
        }
    }

    boolean isRescheduleExactAlarmPermissionStateChanged() {
        return mRescheduleExactAlarmPermissionStateChanged;
    }

    int getIntentFlags(boolean useLauncherActivity) {
        // Both paths use CLEAR_TOP and SINGLE_TOP; NEW_TASK is added only for the launcher path,
        // so the result is either NEW_TASK | CLEAR_TOP | SINGLE_TOP or CLEAR_TOP | SINGLE_TOP.
        final int dataSetUpFlags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        if (useLauncherActivity) {
            return Intent.FLAG_ACTIVITY_NEW_TASK | dataSetUpFlags;
        } else {
            return dataSetUpFlags;
        }
    }
}
