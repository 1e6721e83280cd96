/*
 * Checks and requests single runtime permissions on Unity's current activity with request code 0,
 * which OverrideUnityActivity answers.
 */
package com.zenvanex;

import android.content.pm.PackageManager;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

public class PermissionManager {
	public static void requestPermission(String permission) {
		// Below Android 6.0 hasPermission always returns true, so requestPermissions, which that
		// version added, is never reached there.
		if (!hasPermission(permission)) {
			UnityPlayer.currentActivity.requestPermissions(new String[]{permission}, 0);
		}
    }

    public static boolean hasPermission(String permission) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
		    return true;
        } else {
            return UnityPlayer.currentActivity.getApplicationContext().checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
    }
}
