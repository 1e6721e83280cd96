/*
 * Gives Unity two device checks through its current activity: whether an su program can be
 * started, and the app's first signing signature as text. Each check returns false or an empty
 * string when the activity or PackageManager is missing.
 */
package jp.co.zenvanex.androidroot;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;

public class CheckApp {

    public static boolean isRootUser() {
        Activity activity = UnityPlayer.currentActivity;

        if(activity == null)
            return false;

        Log.d("DEBUG===CheckApp"," activity");
        PackageManager packageManager = activity.getPackageManager();
        if(packageManager == null)
            return false;

        Log.d("DEBUG===CheckApp"," PackageManager");
        try {
            // Starting su only succeeds when such a program can be found. The process is destroyed
            // at once, and an IOException means no su could be started.
            Runtime.getRuntime().exec("su").destroy();
            Log.d("DEBUG===CheckApp", "rootUser");
            return true;
        } catch (IOException e) {
            Log.d("DEBUG===CheckApp", "NameNotFoundException");
            return false;
        }
    }

    public static String checkSignatures() {
        Activity activity = UnityPlayer.currentActivity;

        if(activity == null)
            return "";

        PackageManager packageManager = activity.getPackageManager();
        if(packageManager == null)
            return "";

        try {
            // The result is also an empty string when the package lookup fails.
            return packageManager.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toCharsString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
