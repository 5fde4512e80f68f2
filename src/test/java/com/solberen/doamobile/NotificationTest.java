/*
 * Checks AndroidPlugin's local notifications against Robolectric's shadow AlarmManager and
 * NotificationManager while DoamActivity runs. notify starts the app, clears earlier records,
 * schedules one notification and looks up its alarm through alarm(id). fire then delivers that
 * alarm, drains the main looper and reads back what was posted under the id. The fields app and
 * activity are set only by notify and read by alarm and fire, so notify must run first in a test.
 * The tests cover what is saved, the alarm's delay and whether a notification shows with the game
 * running, stopped or cancelled.
 */
package com.solberen.doamobile;

import static com.solberen.doamobile.ShellJobsTest.idle;
import static com.solberen.doamobile.StartTest.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;

import com.solberen.doamobile.manager.DoamNotificationManager;
import com.solberen.doamobile.plugin.AndroidPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/** Local notifications scheduled by Unity and shown by Receiver when the alarm fires. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /**
     * Set by notify. alarm and fire read activity, so calling them before notify in the same test
     * hits a null field.
     */
    private ActivityController<DoamActivity> app;
    private DoamActivity activity;

    /** Starts the app, forgets earlier records and schedules one notification; returns its alarm. */
    private ShadowAlarmManager.ScheduledAlarm notify(int id, String message) {
        app = start();
        activity = app.get();
        // Clearing first means GetNotificationIds and IsNotificationEmpty below see only the
        // notification scheduled here.
        AndroidPlugin.CancelAllNotification(activity);
        AndroidPlugin.Notify("Castle", id, message, 60, activity);
        return alarm(id);
    }

    /** The alarm scheduled for this id, or null. */
    private ShadowAlarmManager.ScheduledAlarm alarm(int id) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(activity.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Matches on the "id" extra of the intent each alarm's PendingIntent would send, and
            // returns the first alarm that matches.
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", -1) == id) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Delivers the alarm as if it had fired, then idles so the receiver's work on the main looper
     * finishes. Returns the notification posted under id, or null when nothing was posted.
     */
    private Notification fire(ShadowAlarmManager.ScheduledAlarm alarm, int id) {
        shadowOf(activity.getSystemService(AlarmManager.class)).fireAlarm(alarm);
        idle();
        return shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(id);
    }

    @Test
    public void alarmShowsTheSavedNotificationWhileTheGameIsStopped() {
        ShadowAlarmManager.ScheduledAlarm alarm = notify(7, "Your castle is built");
        // Trigger time minus now. For a notification scheduled 60 s ahead, a few milliseconds
        // spent before this line give about 59,990, which is inside the (55,000, 60,000] window.
        long delay = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(delay > 55_000 && delay <= 60_000);
        assertArrayEquals(new int[] {7}, AndroidPlugin.GetNotificationIds());
        // The saved record is the message, a comma, then the title passed to Notify.
        assertEquals("Your castle is built,Castle", AndroidPlugin.GetNotification(7));

        // With the activity stopped, the receiver posts the notification;
        // receiverDropsTheNotificationWhileTheGameRuns shows it does not while the game runs.
        app.pause().stop();
        Notification shown = fire(alarm, 7);
        assertEquals(activity.getString(R.string.app_name), shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your castle is built", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.notification_icon, shown.getSmallIcon().getResId());
        assertEquals(Receiver.CHANNEL_ID, shown.getChannelId());
        // The record is gone once the alarm has been handled.
        assertTrue(AndroidPlugin.IsNotificationEmpty());

        // Cancelling all takes back the shown notification and the alarms still pending.
        AndroidPlugin.Notify("Castle", 11, "Wall repaired", 60, activity);
        AndroidPlugin.CancelAllNotification(activity);
        assertNull(alarm(11));
        assertNull(shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(7));
    }

    @Test
    public void receiverDropsTheNotificationWhileTheGameRuns() {
        ShadowAlarmManager.ScheduledAlarm alarm = notify(8, "Troops trained");
        // While the activity is running, nothing is posted under the id, yet the record is still
        // removed.
        assertNull(fire(alarm, 8));
        assertTrue(AndroidPlugin.IsNotificationEmpty());
    }

    @Test
    public void receiverShowsNothingForCancelledOrEmptyNotifications() {
        notify(9, "Gold mine full");
        // Cancelling one id removes both its saved record and its pending alarm.
        AndroidPlugin.CancelNotification("Castle", 9, activity);
        assertTrue(AndroidPlugin.IsNotificationEmpty());
        assertNull(alarm(9));
        app.pause().stop();

        // An empty message is not saved, so its alarm finds no record either.
        AndroidPlugin.Notify("Castle", 10, "", 60, activity);
        assertTrue(AndroidPlugin.IsNotificationEmpty());
        assertNull(AndroidPlugin.GetNotification(10));
        // The alarm is set even for an empty message, but firing it posts nothing.
        assertNull(fire(alarm(10), 10));
    }

    @Test
    public void permissionRequestAsksForPostNotifications() {
        DoamActivity activity = start().get();
        DoamNotificationManager.requestNotificationPermission(activity);
        // The request must name exactly one permission, POST_NOTIFICATIONS.
        assertArrayEquals(new String[] {DoamNotificationManager.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
