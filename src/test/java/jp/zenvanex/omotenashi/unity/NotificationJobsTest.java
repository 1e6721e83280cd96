/*
 * Tests local and remote notifications end to end. It covers scheduling through AlarmManager,
 * posting through NotificationManager, opening through AppLauncherActivity, and the callback the
 * game gets after focus. Setup opens the ApiServer, builds OverrideUnityActivity, clears messages,
 * starts OmotenashiBase with false and initializes OmotenashiPush, idling the main looper between
 * stages. The tests play the system's part by calling the receivers and the listener service
 * directly and by reading the intents saved in the shadows' PendingIntents. Teardown cancels every
 * local notification before tearing down the base and closing the server, so no scheduled alarm is
 * left for the next test.
 */
package jp.zenvanex.omotenashi.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;
import com.zenvanex.OverrideUnityActivity;

import jp.zenvanex.omotenashi.push.AppLauncherActivity;
import jp.zenvanex.omotenashi.push.NotificationResetReceiver;
import jp.zenvanex.omotenashi.push.PushLocalNotificationReceiver;
import jp.zenvanex.omotenashi.push.PushRemoteListenerService;

import omotenashi.ApiServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {
    private ApiServer server;
    private OmotenashiBase base;
    private OmotenashiPush push;
    private Application app;

    @Before
    public void start() throws Exception {
        server = new ApiServer(18089);
        Robolectric.buildActivity(OverrideUnityActivity.class).setup();
        app = RuntimeEnvironment.getApplication();
        UnityPlayer.messages.clear();
        base = new OmotenashiBase();
        base.initialize();
        shadowOf(Looper.getMainLooper()).idle();
        base.start(0, false);
        push = new OmotenashiPush(base);
        push.initialize("api-key", "project", "app", "sender");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stop() {
        push.cancelAllLocalNotification();
        base.tearDown();
        server.close();
    }

    private static String[] last() {
        // This advances 100 ms of looper time so posted callbacks run, then returns the newest
        // message, or null when there is none.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return UnityPlayer.messages.isEmpty() ? null : UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
    }

    /**
     * The app's only listed process is given cached importance, which Android uses for an app with
     * nothing in the foreground. The tests set this before a notification is received.
     */
    private void toBackground() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        process.pkgList = new String[] {app.getPackageName()};
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    @Test
    public void localNotificationIsScheduledFiredAndLaunches() throws Exception {
        // The schedule time is in epoch seconds, one hour ahead. The alarm must trigger at that
        // same instant in milliseconds, at × 1000.
        long at = System.currentTimeMillis() / 1000 + 3600;
        // 7 is the id used below to look up the posted notification.
        push.scheduleLocalNotification("daily", "Reward", at, "Your reward is ready", 2, 7, "", "{\"k\":1}");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(at * 1000, alarm.triggerAtTime);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        // The action ends with the label daily, so alarms for different labels carry different
        // intents.
        assertEquals("jp.co.zenvanex.sdk.launch_from_local_notification.daily", fired.getAction());

        toBackground();
        // The alarm is fired by calling the receiver directly with the intent its PendingIntent
        // saved.
        new PushLocalNotificationReceiver().onReceive(app, fired);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        android.app.Notification posted = shadowOf(manager).getNotification(7);
        assertNotNull(posted);
        assertEquals("Your reward is ready", posted.extras.getString(android.app.Notification.EXTRA_TEXT));

        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        // Tapping the notification is played by building AppLauncherActivity with its content
        // intent. Focus then delivers the launch callback, which carries the label.
        Robolectric.buildActivity(AppLauncherActivity.class, tap).setup();
        push.focus();
        String[] launch = last();
        assertEquals("CallbackOnLaunchFromLocalNotification", launch[1]);
        assertEquals("daily", new JSONObject(launch[2]).getString("label"));
        // After the launch, notification 7 is no longer posted.
        assertNull(shadowOf(manager).getNotification(7));
    }

    @Test
    public void cancelRemovesTheAlarm() {
        long at = System.currentTimeMillis() / 1000 + 3600;
        push.scheduleLocalNotification("weekly", "Return", at, "Come back", 1, 8, "", "{}");
        // Scheduling one label gives one alarm, and cancelling that label removes it.
        assertEquals(1, alarms().getScheduledAlarms().size());
        push.cancelLocalNotification("weekly");
        assertEquals(0, alarms().getScheduledAlarms().size());
        // Once the alarm manager shadow allows exact alarms, the push object reports that it can
        // schedule them.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertTrue(push.canScheduleExactAlarms());
    }

    @Test
    public void bootSetsTheAlarmsAgain() {
        long at = System.currentTimeMillis() / 1000 + 3600;
        push.scheduleLocalNotification("daily", "Reward", at, "Ready", 2, 7, "", "{}");
        // Each round cancels the alarm directly through AlarmManager. It then checks that a time
        // zone change, a package-replaced broadcast for this app's uid, and
        // rescheduleLocalNotification each set one alarm again.
        app.getSystemService(AlarmManager.class).cancel(alarms().peekNextScheduledAlarm().operation);
        assertEquals(0, alarms().getScheduledAlarms().size());
        new NotificationResetReceiver().onReceive(app, new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        assertEquals(1, alarms().getScheduledAlarms().size());
        app.getSystemService(AlarmManager.class).cancel(alarms().peekNextScheduledAlarm().operation);
        // EXTRA_UID is the app's own uid, so the broadcast concerns this app.
        Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED).putExtra(Intent.EXTRA_UID, app.getApplicationInfo().uid);
        new NotificationResetReceiver().onReceive(app, replaced);
        assertEquals(1, alarms().getScheduledAlarms().size());
        app.getSystemService(AlarmManager.class).cancel(alarms().peekNextScheduledAlarm().operation);
        push.rescheduleLocalNotification();
        assertEquals(1, alarms().getScheduledAlarms().size());
    }

    @Test
    public void remoteNotificationIsPostedAndLaunches() throws Exception {
        Map<String, String> data = new HashMap<>();
        // The message value is itself a JSON string. Its notification_id 42 becomes the posted
        // notification's id and the id in the launch callback.
        data.put("message", "{\"id\":\"m1\",\"notification_id\":\"42\",\"message\":\"New cards\",\"title\":\"Shop\"}");
        data.put("extra", "{\"page\":\"shop\"}");
        toBackground();
        PushRemoteListenerService service = Robolectric.setupService(PushRemoteListenerService.class);
        service.onMessageReceived(new RemoteMessage(data, RemoteMessage.PRIORITY_HIGH, RemoteMessage.PRIORITY_HIGH));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        android.app.Notification posted = shadowOf(manager).getNotification(42);
        assertNotNull(posted);

        // Opening the notification with its content intent and then focusing gives a push-launch
        // callback instead of the local one.
        Robolectric.buildActivity(AppLauncherActivity.class, shadowOf(posted.contentIntent).getSavedIntent()).setup();
        push.focus();
        String[] launch = last();
        assertEquals("CallbackOnLaunchFromPushNotification", launch[1]);
        assertEquals("42", new JSONObject(launch[2]).getString("id"));
        // After this launch from a push, the conversion request goes to a path ending in
        // EVENT_ID=10001.
        base.sendConversion("viewer-2", "JP");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.await(1, 10000));
        assertTrue(server.received.get(0).path.endsWith("EVENT_ID=10001"));
    }

    @Test
    public void permissionAndCleanUp() {
        OmotenashiPush.requestPermission();
        // The permission request goes through UnityPlayer.currentActivity, so its shadow holds the
        // request code.
        assertEquals(OmotenashiPush.PERMISSIONS_REQUEST_CODE_POST_NOTIFICATION,
                shadowOf((android.app.Activity) UnityPlayer.currentActivity).getLastRequestedPermission().requestCode);
        assertTrue(OmotenashiPush.isNotificationAuthorized());
        push.removeAllDeliveredNotifications();
        // After removeAllDeliveredNotifications, the NotificationManager shadow holds no
        // notifications.
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }
}
