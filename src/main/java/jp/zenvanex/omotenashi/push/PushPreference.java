/*
 * Stored push settings: whether notifications are enabled (on until turned off), and the exact
 * alarm permission as it was when local notifications were last scheduled, so a change of that
 * permission can be noticed.
 */
package jp.zenvanex.omotenashi.push;

import android.content.Context;
import android.content.SharedPreferences;

final class PushPreference {
    private static final String NAME = "omotenashi_push";
    private static final String KEY_NOTIFICATIONS_ENABLED = "NOTIFICATIONS_ENABLED";
    private static final String KEY_LAST_CAN_EXACT_ALARM = "LAST_CAN_EXACT_ALARM";

    private PushPreference() {
    }

    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    static void setNotificationsEnabled(Context context, boolean enabled) {
        get(context).edit().putBoolean(KEY_NOTIFICATIONS_ENABLED, enabled).apply();
    }

    static boolean isNotificationsEnabled(Context context) {
        return get(context).getBoolean(KEY_NOTIFICATIONS_ENABLED, true);
    }

    static void setLastCanExactAlarm(Context context) {
        get(context).edit().putBoolean(KEY_LAST_CAN_EXACT_ALARM, PushInternal.canScheduleExactAlarms(context)).apply();
    }

    static void deleteLastCanExactAlarm(Context context) {
        get(context).edit().remove(KEY_LAST_CAN_EXACT_ALARM).apply();
    }

    /** True when a stored state exists and the permission has changed since. */
    static boolean isNeedToReScheduleLocalNotification(Context context) {
        SharedPreferences preferences = get(context);
        return preferences.contains(KEY_LAST_CAN_EXACT_ALARM)
                && preferences.getBoolean(KEY_LAST_CAN_EXACT_ALARM, false) != PushInternal.canScheduleExactAlarms(context);
    }
}
