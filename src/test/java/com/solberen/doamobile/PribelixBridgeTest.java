/*
 * Exercises the DoamActivity methods that Unity calls for the marketing SDK, with the SDK's
 * endpoints pointed at a local stub server. setUp starts the server, starts the app and then
 * points the endpoints, and tearDown stops the server after every test. sent waits for requests on
 * a path and reads one field from the last of them. The tests check those payloads, the SDK's
 * saved Settings, the alarms set for local notifications and the notifications posted when they
 * fire, including the tap path through NotificationOpenActivity.
 */
package com.solberen.doamobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.pribelix.android.sdk.OlAndroidLibrary;
import com.pribelix.android.sdk.SdkCoreTest;
import com.pribelix.android.sdk.internal.settings.Settings;
import com.pribelix.android.sdk.notification.local.LocalNotificationBroadcastReceiver;
import com.pribelix.androidportal.LocalNotificationReceiver;
import com.pribelix.androidportal.NotificationOpenActivity;
import com.pribelix.stub.PribelixStubServer;
import com.solberen.doamobile.plugin.AndroidPlugin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.Collections;

/** DoamActivity's bridge to the marketing SDK, as Unity calls it, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class PribelixBridgeTest {
    private PribelixStubServer server;
    private ActivityController<DoamActivity> controller;
    private DoamActivity activity;

    @Before
    public void setUp() throws Exception {
        server = PribelixStubServer.start();
        controller = StartTest.start();
        activity = controller.get();
        server.pointEndpoints();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * await blocks until count requests have reached path, which is why this can throw
     * InterruptedException. get(count - 1) then picks the count-th request. For example, count 2
     * on the tracking_id path reads the request made by the unlink call.
     */
    private Object sent(String path, int count, String key) throws InterruptedException {
        return server.await(path, count).get(count - 1).payload.get(key);
    }

    @Test
    public void trackingPhashAndEventsReachTheServer() throws Exception {
        // Read before linking, because unlinking sends the device id as tracking_id in place of
        // the player id.
        String deviceId = OlAndroidLibrary.getInstance(activity).getDeviceId();
        activity.LinkDeviceWithTrackingId("player-7");
        assertEquals("player-7", sent("/0.8/session/tracking_id", 1, "tracking_id"));
        activity.UnlinkDeviceWithTrackingId("player-7");
        assertEquals(deviceId, sent("/0.8/session/tracking_id", 2, "tracking_id"));

        activity.PushPhashForTracking("bridge-phash");
        // The session request is awaited only after both calls, and it carries the phash pushed
        // first.
        activity.TrackLastPhashOpen();
        assertEquals("bridge-phash", sent("/0.8/session", 1, "phash"));

        activity.RegisterEvent("level", "castle");
        assertEquals("castle", sent("/0.8/register_app_event", 1, "event_label"));
    }

    @Test
    public void devicesRegisterWithTagsAndUnregister() throws Exception {
        activity.RegisterDevice("token-1", "puid", "channel", "auth");
        assertEquals("register", sent("/v1/device", 1, "type"));
        // Tags are passed as a JSON array string, and the check only looks for "vip" in the tags
        // sent.
        activity.RegisterDeviceEx("token-2", "puid", "channel", "auth", "[{\"name\":\"vip\",\"value\":\"gold\",\"type\":\"string\"}]");
        assertTrue(sent("/v1/device", 2, "tags").toString().contains("vip"));
        activity.UnregisterDevice("token-2", "puid", "channel", "auth");
        assertEquals("unregister", sent("/v1/device", 3, "type"));
    }

    @Test
    public void newIntentHandsItsPhashToTheSdk() {
        // The "p" extra carries the phash. After newIntent and idling, the SDK's settings hold it.
        Intent push = new Intent(activity, DoamActivity.class).putExtra("p", "push-phash-9");
        controller.newIntent(push);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("push-phash-9", Settings.getInstance(activity).getPhash());
    }

    @Test
    public void scheduledNotificationShowsWhileTheGameIsStopped() {
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        // The intent the alarm would broadcast is captured before the activity stops, so the test
        // can send it by hand.
        activity.ScheduleLocalNotification("Your castle is ready", "daily-reward", 60000L, 77);
        Intent fired = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
        controller.pause().stop();

        // Sending the captured intent stands in for the alarm firing. Idling lets the receiver
        // post the notification under id 77, the last argument given above.
        activity.sendBroadcast(fired);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Notification shown = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(77);
        assertEquals("Your castle is ready", shadowOf(shown).getContentText());

        activity.ScheduleLocalNotification("Later", "daily-reward", 120000L, 78);
        // Sets a second alarm through the plugin's own scheduler. Clearing the SDK's notifications
        // must not remove it.
        AndroidPlugin.Notify("Mine", 5, "Not the SDK's", 600, activity);
        activity.ClearLocalNotificationsPending();
        assertEquals(0, Settings.getInstance(activity).getScheduledLocalNotifications().length());
        // Only the alarm that Notify set is left.
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The alarm left after clearing is the one from Notify, set as RTC_WAKEUP.
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.peekNextScheduledAlarm().type);
        // Clearing also removes the notification already posted under 77.
        assertTrue(shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void portalNotificationOpensTheGame() throws Exception {
        Intent alarm = new Intent(activity, LocalNotificationReceiver.class)
                .putExtra(LocalNotificationBroadcastReceiver.PUSH_TEXT, "Come back!")
                .putExtra(LocalNotificationBroadcastReceiver.CAMPAIGN, "daily-reward");
        activity.sendBroadcast(alarm);
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // Waits in steps: each turn runs queued main-looper work and then sleeps 20 ms, for at
        // most 250 turns (about 5 s of sleep). The loop stops as soon as any notification is
        // posted.
        for (int i = 0; i < 250 && shadowOf(notifications).getAllNotifications().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        // The tap intent must open NotificationOpenActivity, not the game directly.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(NotificationOpenActivity.class.getName(), tap.getComponent().getClassName());

        // setup drives the activity through create, start and resume. The activity then launches
        // the game's proxy activity, sends a session with the tap intent's phash and finishes.
        NotificationOpenActivity open = Robolectric.buildActivity(NotificationOpenActivity.class, tap).setup().get();
        Intent launch = shadowOf(open).getNextStartedActivity();
        assertNotNull(launch);
        assertEquals(UnityPlayerProxyActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(tap.getStringExtra(LocalNotificationBroadcastReceiver.PHASH), sent("/0.8/session", 1, "phash"));
        assertTrue(open.isFinishing());
    }

    @Test
    public void portalNotificationKeepsItsBroadcastUntilTheSplitTestAnswers() throws Exception {
        Intent alarm = new Intent(activity, LocalNotificationReceiver.class)
                .putExtra(LocalNotificationBroadcastReceiver.PUSH_TEXT, "Come back!")
                .putExtra(LocalNotificationBroadcastReceiver.CAMPAIGN, "daily-reward");
        // The helper's result must be exactly the single count 1, and the notification it counted
        // carries the push text.
        assertEquals(Collections.singletonList(1), SdkCoreTest.notificationsUpWhenTheBroadcastEnds(activity, alarm));
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        assertEquals("Come back!", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
    }
}
