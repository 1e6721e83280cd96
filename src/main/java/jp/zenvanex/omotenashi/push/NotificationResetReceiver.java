/*
 * Listens for broadcasts that can leave scheduled alarms stale: boot, clock, time zone and date
 * changes, package install or replacement, and on Android 12 and above a change in the exact-alarm
 * permission. When one of these applies to this app, it asks PushInternal to reschedule all local
 * notifications.
 */
package jp.zenvanex.omotenashi.push;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.zenvanex.omotenashi.core.OmoteLog;

public class NotificationResetReceiver extends BroadcastReceiver {
    private static final List<String> _actionsList;
    private static final List<String> _packageActionsList;

    static {
        _actionsList = Collections.unmodifiableList(Arrays.asList(
                Intent.ACTION_BOOT_COMPLETED,
                Intent.ACTION_TIME_CHANGED,
                Intent.ACTION_TIMEZONE_CHANGED,
                Intent.ACTION_DATE_CHANGED
        ));
        _packageActionsList = Collections.unmodifiableList(Arrays.asList(
                Intent.ACTION_PACKAGE_ADDED,
                Intent.ACTION_PACKAGE_REPLACED,
                Intent.ACTION_MY_PACKAGE_REPLACED
        ));
    }

    /**
     * The exact-alarm action is checked only on API 31 and above, where that constant exists.
     * System actions match on the action alone. Package actions also need the integer EXTRA_UID
     * extra to equal this app's uid, and a missing one returns false at once.
     * TextUtils.equals treats two nulls as equal and null against a value as unequal.
     */
    private boolean doesActionNeedToReRegister(@Nullable String action, @NonNull Context context, @NonNull Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (TextUtils.equals(action, AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED)) {
                OmoteLog.d("ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED");
                return true;
            }
        }
        for (String targetAction : _actionsList) {
            if (TextUtils.equals(targetAction, action)) {
                return true;
            }
        }
        for (String targetAction : _packageActionsList) {
            if (TextUtils.equals(targetAction, action)) {
                int uid = intent.getIntExtra(Intent.EXTRA_UID, -1);
                if (uid == -1) {
                    return false;
                }
                if (uid == context.getApplicationInfo().uid) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A null or empty action is logged and ignored before any matching.
        if (TextUtils.isEmpty(action)) {
            OmoteLog.d("Received broadcast: Empty");
            return;
        }
        OmoteLog.d("Received broadcast:" + action);
        if (doesActionNeedToReRegister(action, context, intent)) {
            PushInternal.rescheduleLocalNotification(context);
        }
    }
}
