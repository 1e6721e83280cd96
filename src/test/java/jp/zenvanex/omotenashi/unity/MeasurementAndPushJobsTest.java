/*
 * Tests OmotenashiBase and OmotenashiPush against a local ApiServer on port 18089, checking both
 * the HTTP requests that arrive and the callbacks the game receives. Before each test the server
 * is opened, OverrideUnityActivity is set up and messages are cleared. The base is then
 * initialized, the looper idled, and the base started. After each test the base is torn down
 * before the server is closed. The await helper advances the looper in 100 ms steps and removes
 * the first message with the wanted method, so the same callback can be awaited again for a later
 * reply.
 */
package jp.zenvanex.omotenashi.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.zenvanex.OverrideUnityActivity;

import omotenashi.ApiServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MeasurementAndPushJobsTest {
    private ApiServer server;
    private OmotenashiBase base;

    @Before
    public void start() throws Exception {
        // The server is opened before the base starts, so it is already listening when requests
        // are sent.
        server = new ApiServer(18089);
        Robolectric.buildActivity(OverrideUnityActivity.class).setup();
        UnityPlayer.messages.clear();
        base = new OmotenashiBase();
        base.initialize();
        shadowOf(Looper.getMainLooper()).idle();
        // With true as the second argument, the session body in sessionReachesTheServerAndTheGame
        // carries sandbox "1".
        base.start(0, true);
    }

    @After
    public void stop() {
        base.tearDown();
        server.close();
    }

    /** Runs the main looper until the game hears [method], then returns its text. */
    private static String await(String method) throws InterruptedException {
        // Each of up to 1000 rounds advances the looper clock by 100 ms and then sleeps 10 ms of
        // real time, so work on other threads can progress between rounds.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            synchronized (UnityPlayer.messages) {
                for (String[] message : UnityPlayer.messages) {
                    // Unlike the billing tests' await, only the method name is matched, not the
                    // target object.
                    if (message[1].equals(method)) {
                        UnityPlayer.messages.remove(message);
                        return message[2];
                    }
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the game heard no " + method);
    }

    @Test
    public void sessionReachesTheServerAndTheGame() throws Exception {
        assertTrue(base.isRequestEnabled());
        base.sendSession("battle", "start");
        // The result callback reports result, status code and endpoint as strings.
        JSONObject result = new JSONObject(await("CallbackOnRequestResult"));
        assertEquals("1", result.getString("result"));
        assertEquals("200", result.getString("statusCode"));
        assertEquals("/api/v2/session", result.getString("endpoint"));
        ApiServer.Received received = server.received.get(0);
        assertEquals("POST", received.method);
        assertEquals("/api/v2/session", received.path);
        // The request carries the app id and the app option as headers, and its JSON body carries
        // the sandbox flag and the notification status.
        assertEquals("1", received.headers.get("X-App-Id"));
        assertEquals("standard", received.headers.get("X-App-Option"));
        assertEquals("1", new JSONObject(received.body).getString("sandbox"));
        assertTrue(new JSONObject(received.body).has("notificationStatus"));
    }

    @Test
    public void disabledRequestsSendNothing() throws Exception {
        // With requests disabled, nothing reaches the server within 4 seconds. The flag is turned
        // back on before the test ends.
        base.setRequestEnabled(false);
        assertFalse(base.isRequestEnabled());
        base.sendSession("battle", "start");
        assertFalse(server.await(1, 4000));
        base.setRequestEnabled(true);
    }

    @Test
    public void serverErrorsAreRetriedWithTheRetryCount() throws Exception {
        // The queued 503 fails the first send, which reports result 0. The retry is the second
        // request, carries X-Retry-Count 1, and a second callback then reports result 1.
        server.statuses.add(503);
        base.sendSession("battle", "start");
        assertEquals("0", new JSONObject(await("CallbackOnRequestResult")).getString("result"));
        assertTrue(server.await(2, 15000));
        assertEquals("1", server.received.get(1).headers.get("X-Retry-Count"));
        assertEquals("1", new JSONObject(await("CallbackOnRequestResult")).getString("result"));
    }

    @Test
    public void tokenCountryNotificationsAndUnregister() throws Exception {
        // The registration below is received.get(0), so this unregister with true sends no request
        // yet still answers Success.
        base.unregister("OnUnregistered", true);
        assertEquals("Success", await("OnUnregistered"));

        OmotenashiPush push = new OmotenashiPush(base);
        push.initialize("api-key", "project", "app", "sender");
        base.sendConversion("viewer-1", "JP");
        String token = await("CallbackOnTokenReceived");
        // The token starts with the sender id given to initialize.
        assertTrue(token.startsWith("sender:"));
        assertEquals("{\"result\":\"1\"}", await("CallbackOnNotificationCountryChanged"));
        ApiServer.Received registration = server.received.get(0);
        // The token is registered as measurement event 10002, with the token as itemName and the
        // country as orderId.
        assertEquals("/api/v1/MeasurementEvent?EVENT_ID=10002", registration.path);
        assertEquals(token, new JSONObject(registration.body).getString("itemName"));
        assertEquals("JP", new JSONObject(registration.body).getString("orderId"));

        push.updateCountry("JP");
        // Setting the country it already has reports -2 instead of 1.
        assertEquals("{\"result\":\"-2\"}", await("CallbackOnNotificationCountryChanged"));

        push.setNotificationsEnabled(false);
        assertFalse(push.isNotificationsEnabled());
        assertEquals("{\"result\":\"1\"}", await("CallbackOnNotificationEnableChanged"));
        // Turning notifications off sends the second request, with itemName OFF.
        assertEquals("OFF", new JSONObject(server.received.get(1).body).getString("itemName"));

        base.unregister("OnUnregistered", false);
        assertEquals("Success", await("OnUnregistered"));
        // Unregister with false does send a request, to /api/v1/Unregister, as the third one.
        assertEquals("/api/v1/Unregister", server.received.get(2).path);
    }
}
