/*
 * Reports the result of permission request 0 to the Unity object UniAndroidPermission by calling
 * either OnPermit or NotPermit.
 */
package com.zenvanex;

import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class OverrideUnityActivity extends UnityPlayerActivity{

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		if (requestCode != 0){
			return;
		}
		
		// Only the first result is checked, and an empty result array counts as denied.
		UnityPlayer.UnitySendMessage("UniAndroidPermission", grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ? "OnPermit" : "NotPermit", "");
    }

}
