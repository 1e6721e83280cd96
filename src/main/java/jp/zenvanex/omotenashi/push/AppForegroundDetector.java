/*
 * Decides whether the app is in front of the user right now. The device must be unlocked and its
 * screen interactive first. Only then are the running processes scanned for one at foreground
 * importance that lists this app's package.
 */
package jp.zenvanex.omotenashi.push;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

import androidx.annotation.NonNull;

import java.util.List;

final class AppForegroundDetector {

    private AppForegroundDetector() {
    }

    static boolean isAppForeground(@NonNull Context context) {
        KeyguardManager keyguardManager = context.getSystemService(KeyguardManager.class);

        // When lock screen is displayed
        if (keyguardManager.inKeyguardRestrictedInputMode()) {

            return false;
        }

        // When screen is off
        if (isScreenOff(context)) {

            return false;
        }

        return AppForegroundDetector.isAppForegroundByProcess(context);
    }

    private static boolean isAppForegroundByProcess(@NonNull Context context) {
        ActivityManager activityManager = context.getSystemService(ActivityManager.class);
        List<ActivityManager.RunningAppProcessInfo> procInfoList = activityManager.getRunningAppProcesses();
        // Iterate the foreground apps list and compare package name.
        for (RunningAppProcessInfo info : procInfoList) {
            if (info.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                for (String packageName : info.pkgList) {
                    if (packageName.equals(context.getPackageName())) {

                        return true;
                    }
                }
            }
        }

        return false;
    }

    private static boolean isScreenOff(@NonNull Context context) {
        PowerManager pm = context.getSystemService(PowerManager.class);

        return !pm.isInteractive();
    }
}
