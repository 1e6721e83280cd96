package com.zenvanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertArrayEquals;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BatteryManager;

import com.unity3d.player.UnityPlayer;

import jp.co.zenvanex.androidroot.CheckApp;
import jp.co.zenvanex.nativetask.NativePlugin.NativePlugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    private OverrideUnityActivity activity;

    @Before
    public void start() {
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(OverrideUnityActivity.class).setup().get();
    }

    @Test
    public void permissionAnswerReachesTheGame() {
        activity.onRequestPermissionsResult(0, new String[] {"android.permission.CAMERA"},
                new int[] {PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(0, new String[] {"android.permission.CAMERA"}, new int[0]);
        activity.onRequestPermissionsResult(1, new String[] {"android.permission.CAMERA"},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(2, UnityPlayer.messages.size());
        assertArrayEquals(new String[] {"UniAndroidPermission", "OnPermit", ""}, UnityPlayer.messages.get(0));
        assertArrayEquals(new String[] {"UniAndroidPermission", "NotPermit", ""}, UnityPlayer.messages.get(1));
    }

    @Test
    public void rootCheckFollowsWhetherSuCanStart() {
        boolean suOnPath = false;
        for (String dir : System.getenv("PATH").split(":")) {
            suOnPath |= new java.io.File(dir, "su").canExecute();
        }
        assertEquals(suOnPath, CheckApp.isRootUser());
        UnityPlayer.currentActivity = null;
        assertFalse(CheckApp.isRootUser());
    }

    @Test
    public void batteryLevelAndStatusComeFromTheStickyBroadcast() {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 42);
        battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
        activity.getApplicationContext().sendStickyBroadcast(battery);
        assertEquals(42, NativePlugin.GetBatteryLevel());
        assertEquals(BatteryManager.BATTERY_STATUS_CHARGING, NativePlugin.GetBatteryStatus());
    }
}
