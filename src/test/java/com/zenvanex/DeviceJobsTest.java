/*
 * Robolectric tests for the device helpers the Unity game calls: permission answers sent back as
 * UnityPlayer messages, root and signature checks, battery, toast, clipboard, system bars,
 * settings, network and audio focus. Each test gets a freshly set-up activity and an emptied
 * message list, because UnityPlayer.messages is static and outlives a test. Work that changes the
 * UI is checked only after the main looper is idled. Setting UnityPlayer.currentActivity to null
 * tests the fallback answers of the root and signature checks.
 */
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
import org.robolectric.shadows.ShadowToast;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    private OverrideUnityActivity activity;

    @Before
    public void start() {
        // Cleared first so message indexes in a test count only its own messages.
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(OverrideUnityActivity.class).setup().get();
    }

    @Test
    public void permissionAnswerReachesTheGame() {
        activity.onRequestPermissionsResult(0, new String[] {"android.permission.CAMERA"},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // An empty result array gives NotPermit; request code 1 then sends nothing, which the
        // count of 2 checks.
        activity.onRequestPermissionsResult(0, new String[] {"android.permission.CAMERA"}, new int[0]);
        activity.onRequestPermissionsResult(1, new String[] {"android.permission.CAMERA"},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(2, UnityPlayer.messages.size());
        assertArrayEquals(new String[] {"UniAndroidPermission", "OnPermit", ""}, UnityPlayer.messages.get(0));
        assertArrayEquals(new String[] {"UniAndroidPermission", "NotPermit", ""}, UnityPlayer.messages.get(1));
    }

    @Test
    public void rootCheckFollowsWhetherSuCanStart() {
        // The expectation comes from the host: true only when some PATH directory holds an
        // executable su, so the test holds on rooted and plain machines.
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
        // Sticky, so a getter run after the broadcast still reads it; the raw level 42 comes back
        // unscaled.
        activity.getApplicationContext().sendStickyBroadcast(battery);
        assertEquals(42, NativePlugin.GetBatteryLevel());
        assertEquals(BatteryManager.BATTERY_STATUS_CHARGING, NativePlugin.GetBatteryStatus());
    }

    @Test
    public void permissionsFromTheGame() {
        shadowOf(activity).grantPermissions("android.permission.CAMERA");
        assertTrue(PermissionManager.hasPermission("android.permission.CAMERA"));
        assertTrue(NativePlugin.CheckSelfPermissions("android.permission.CAMERA"));
        // CAMERA is granted but the NFC permission is not, so asking for both gives false.
        assertFalse(NativePlugin.CheckSelfPermissions("android.permission.CAMERA", "android.permission.NFC_TRANSACTION_EVENT"));
        NativePlugin.CheckAndRequestPermissions("android.permission.CAMERA", "android.permission.READ_CONTACTS");
        // CAMERA is already granted, so only READ_CONTACTS is requested.
        assertArrayEquals(new String[] {"android.permission.READ_CONTACTS"},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertFalse(NativePlugin.ShouldShowRequestPermissionRationale("android.permission.CAMERA"));
        PermissionManager.requestPermission("android.permission.READ_SMS");
        // requestPermission uses code 0, the code whose answers reach the game in the first test.
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void toastClipboardAndSystemBars() {
        NativePlugin.ShowToast("hello");
        NativePlugin.SetStringToClipboard("copied");
        NativePlugin.DisableStatusBar();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copied", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("simple text", clipboard.getPrimaryClip().getDescription().getLabel().toString());
        View decor = activity.getWindow().getDecorView();
        // DisableStatusBar hides both the navigation and the status bar.
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN, decor.getSystemUiVisibility());
        NativePlugin.SetOnlyStatusBarMode(true);
        shadowOf(Looper.getMainLooper()).idle();
        // Only-status-bar mode drops FULLSCREEN for IMMERSIVE_STICKY, so the status bar shows
        // while navigation stays hidden.
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, decor.getSystemUiVisibility());
    }

    @Test
    public void settingsAndNetworkGetters() {
        Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        Settings.Global.putInt(activity.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        // Values written through the resolver read back: rotation 1 gives 1 and airplane 1 gives
        // true.
        assertEquals(1, NativePlugin.GetAccelerometerRotation());
        assertTrue(NativePlugin.IsAirplaneMode());
        // Antenna level and network type depend on the emulated device, so only their ranges are
        // checked.
        int level = NativePlugin.GetWifiAntenaLevel();
        assertTrue(level >= 0 && level <= 4);
        assertTrue(NativePlugin.GetNetworkType() >= 0);
        // MAC lines are absent or begin with intf name:, and an unknown interface gives null.
        assertNull(NativePlugin.GetMacAddressByName("no-such-interface"));
        String lines = NativePlugin.GetMacAddress();
        assertTrue(lines.isEmpty() || lines.startsWith("intf name:"));
    }

    @Test
    public void signatureIsEmptyOnFailure() {
        UnityPlayer.currentActivity = null;
        // With no current activity the signature is an empty string, not null.
        assertEquals("", CheckApp.checkSignatures());
    }

    @Test
    public void audioFocusIsRequestedOnceAndAbandoned() {
        android.media.AudioManager audio = (android.media.AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        NativePlugin.RequestAudioFocus();
        android.media.AudioManager.OnAudioFocusChangeListener first = shadowOf(audio).getLastAudioFocusRequest().listener;
        NativePlugin.RequestAudioFocus();
        // Identity, not equality: a second request reuses the first listener, and abandoning hands
        // back that same one.
        assertTrue(first == shadowOf(audio).getLastAudioFocusRequest().listener);
        NativePlugin.AbandonAudioFocus();
        assertTrue(first == shadowOf(audio).getLastAbandonedAudioFocusListener());
    }
}
