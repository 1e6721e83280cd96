/*
 * Drives the host side in one Robolectric run, calling entry points the way a game would and
 * printing what comes back rather than asserting it. After OverrideUnityActivity is set up, it
 * makes battery, NFC and billing calls and then sends a measurement session. A battery broadcast
 * is sent before GetBatteryLevel is called. The OmotenashiBase calls run while the local ApiServer
 * is open. The main looper is idled between steps so work posted by one call has run before the
 * next.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.zenvanex.OverrideUnityActivity;

import jp.co.zenvanex.iabplugin.IABPlugin;
import jp.co.zenvanex.iabplugin.InitializeCallback;
import jp.co.zenvanex.nativetask.NativePlugin.NativePlugin;
import jp.co.zenvanex.shadowverse.evolve.supporter.nfcscanner.NfcScannerBridge;
import jp.zenvanex.omotenashi.unity.OmotenashiBase;

import omotenashi.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Does the game's part, as Unity would: starts the activity and calls a few entry points,
 * printing what comes back. Run with: mvn -B test -Dtest=GameHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameHostExample {
    @Test
    public void run() throws Exception {
        Robolectric.buildActivity(OverrideUnityActivity.class).setup();
        // Later calls use UnityPlayer.currentActivity as their context, including the sticky
        // broadcast below, so printing it first shows what the activity setup left there.
        System.out.println("currentActivity: " + UnityPlayer.currentActivity);
        // The device's battery state, as the system broadcasts it.
        UnityPlayer.currentActivity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80));
        System.out.println("GetBatteryLevel: " + NativePlugin.GetBatteryLevel());
        NfcScannerBridge.initialize();
        System.out.println("checkNfcFeature: " + NfcScannerBridge.checkNfcFeature());

        // The call passes an empty public key and a callback with no overrides, and nothing here
        // waits for a reply.
        IABPlugin.instance().init("", new InitializeCallback() {});

        try (ApiServer server = new ApiServer(18089)) {
            OmotenashiBase base = new OmotenashiBase();
            base.initialize();
            // Idling here runs whatever initialize posted to the main looper before start is
            // called.
            shadowOf(Looper.getMainLooper()).idle();
            base.start(0, true);
            base.sendSession("title", "open");
            shadowOf(Looper.getMainLooper()).idle();
            // This waits up to 10 000 ms for one request to arrive before the first received entry
            // is read below.
            server.await(1, 10000);
            Thread.sleep(500);
            System.out.println("server received: " + server.received.get(0).method + " " + server.received.get(0).path);
        }
        // After the server is closed, one more second of looper time lets delayed main-thread
        // tasks run before the test ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
