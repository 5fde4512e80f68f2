package com.pribelix.android.sdk.internal.notification.local;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.settings.Settings;
import com.pribelix.android.sdk.notification.local.LocalNotificationBroadcastReceiver;

import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotificationService {

    private Settings settings;
    // Seeded from the clock, so ids differ from those of an earlier run, then counted up, so two
    // notifications scheduled in the same millisecond still get their own id.
    private static final AtomicInteger lastId = new AtomicInteger((int) new Date().getTime());

    public LocalNotificationService(Settings settings) {
	super();
	this.settings = settings;
    }

    public String scheduleLocalNotification(String mText, String mCampaign, long delayInMiliseconds,
                                            Class<? extends Activity> resultOnNotificationOpen, int smallIconId) {
        return scheduleLocalNotification(mText, mCampaign, delayInMiliseconds, null, resultOnNotificationOpen, smallIconId);
    }

    public String scheduleLocalNotification(String mText, String mCampaign, long delayInMiliseconds, String metadata,
                                             Class<? extends Activity> activityOnNotificationOpen, int smallIconId) {
        Intent localNotificationIntent = new Intent(settings.getContext(), LocalNotificationBroadcastReceiver.class);
        return scheduleLocalNotification(localNotificationIntent, mText, mCampaign, delayInMiliseconds, metadata, activityOnNotificationOpen, smallIconId);
    }

    public String scheduleLocalNotification(Intent localNotificationIntent, String mText, String mCampaign,
                                             long delayInMiliseconds, String metadata,
            Class<? extends Activity> activityOnNotificationOpen, int smallIconId) {
		
		// Counted up from the low 32 bits of the epoch milliseconds at load, so the id can be
		// negative. It is also the PendingIntent request code, so each pending alarm needs its own id.
		int uniqueID = lastId.incrementAndGet();
		String scheduledLocalNotificationId = Integer.toString(uniqueID);
		localNotificationIntent.putExtra(LocalNotificationBroadcastReceiver.PUSH_TEXT, mText);
		localNotificationIntent.putExtra(LocalNotificationBroadcastReceiver.CAMPAIGN, mCampaign);
		localNotificationIntent.putExtra(LocalNotificationBroadcastReceiver.NOTIFICATION_ID, scheduledLocalNotificationId);
		localNotificationIntent.putExtra(LocalNotificationBroadcastReceiver.SMALL_ICON_ID, smallIconId);
        localNotificationIntent.putExtra(LocalNotificationBroadcastReceiver.METADATA, metadata);
        // Only the class name goes into the extras. A null activity class throws
        // NullPointerException here.
        localNotificationIntent.putExtra(LocalNotificationBroadcastReceiver.ACTIVITY_ON_NOTIFICATION_OPEN, activityOnNotificationOpen.getName());
        scheduleIntent(uniqueID, localNotificationIntent, delayInMiliseconds);
		return scheduledLocalNotificationId;
	}
	
	public void scheduleIntent(int uniqueID, Intent intent, long delayInMiliseconds) {
        // FLAG_UPDATE_CURRENT reuses a PendingIntent with the same request code and matching
        // intent, and replaces its extras with this intent's.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.settings.getContext(), uniqueID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Based on time since boot, so changes to the wall clock do not move the alarm. A delay of
        // 0 or less fires as soon as the alarm manager runs it.
        long inMillis = SystemClock.elapsedRealtime() + delayInMiliseconds;
        AlarmManager alarmManager = (AlarmManager) this.settings.getContext().getSystemService(Context.ALARM_SERVICE);
        // The WAKEUP type wakes the device to deliver the broadcast.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, inMillis, pendingIntent);
        // Recorded only after the alarm is set; the cancel and reschedule paths rely on this
        // record.
        settings.addScheduledLocalNotificationId(intent);
    }

    public void rescheduleLocalNotification(String scheduledLocalNotificationId, Intent localNotification,
                                             long delayInMillis) {
        try {
            // Extras must be restored before cancelling, because the cancel removes the stored
            // record they are read from.
            restoreLocalNotification(scheduledLocalNotificationId, localNotification);
            cancelScheduledLocalNotification(scheduledLocalNotificationId, localNotification);
            // The id must parse as an int, as produced by Integer.toString when scheduling.
            // Non-numeric ids throw NumberFormatException, which is not caught here.
            scheduleIntent(Integer.parseInt(scheduledLocalNotificationId), localNotification, delayInMillis);
            Logger.v("OLAL-Lib", "Rescheduled notification id:" + scheduledLocalNotificationId + "to notify in "
                    + delayInMillis + " milliseconds.");
        } catch (JSONException e) {
            Logger.w("OLAL-Lib", "There was an error restoring the scheduled local notification for reschedule:"
                    + e.toString());
        }
    }

    private void restoreLocalNotification(String scheduledLocalNotificationId, Intent localNotification)
            throws JSONException {
        JSONObject restoredScheduledLocalNotification = settings.getScheduledNotification(scheduledLocalNotificationId);
        for (Iterator<?> keys = restoredScheduledLocalNotification.keys(); keys.hasNext(); ) {
            String key = (String) keys.next();
            // Every stored value must be a String. Other types fail this cast.
            localNotification.putExtra(key, (String) restoredScheduledLocalNotification.get(key));
        }
    }
	
	/**
	 * An abstract wrapper to find an intent with another intent's extra data that matches the value and key specified and cancels that intent
	 * from the alarm manager
	 * @param localNotificationId
	 */
	public void cancelScheduledLocalNotification(String localNotificationId) {
		Intent localNotificationIntent = new Intent(settings.getContext(), LocalNotificationBroadcastReceiver.class);
		cancelScheduledLocalNotification(localNotificationId, localNotificationIntent);
	}
	
	/**
	 * An explicit wrapper to find an intent with another intent's extra data that matches the value and key specified and cancels that
	 * intent from an alarm manager.
	 * @param localNotificationId
	 * @param updateServiceIntent
	 */
	public void cancelScheduledLocalNotification(String localNotificationId, Intent updateServiceIntent){
		AlarmManager alarmManager = (AlarmManager)settings.getContext().getSystemService(Context.ALARM_SERVICE);
		// The request code and the intent's component must equal those used in scheduleIntent. An
		// alarm is matched by these, not by its extras.
		int requestCode = Integer.parseInt(localNotificationId);
		PendingIntent pendingUpdateIntent = PendingIntent.getBroadcast(settings.getContext(), requestCode, updateServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		//Cancel alarms
		try {
			// Failures are only logged. The stored id below is removed either way.
			alarmManager.cancel(pendingUpdateIntent);
		} catch (Exception e) {
			Logger.d("OLAL-Lib", "Local notification was not canceled. " + e.toString());
		}

        // clean up notification id
        settings.removeScheduledLocalNotification(localNotificationId);
    }
	
	/**
	 * Cancels all alarms and passes default intent
	 */
    public void clearAllPendingNotifications(){
    	Intent localNotificationIntent = new Intent(settings.getContext(), LocalNotificationBroadcastReceiver.class);
    	cancelAllScheduledLocalNotifications(localNotificationIntent);
    }

	/**
	 * Uses an explicitly provided intent to clear all pending local notifications from the alarm manager
	 * and cancels notifications already shown
	 * @param localNotification
	 */
	public void cancelAllScheduledLocalNotifications(Intent localNotification) {
        // Pending alarms are cleared first, then notifications already on screen.
        clearAllScheduledLocalNotifications(localNotification);
        cancelAlreadyDisplayedNotifications();
	}

    /**
     * Uses the default intent to cancel all pending local notifications in the alarm manager
     */
    public void cancelAllScheduledLocalNotifications() {
        // Unlike the Intent overload, this leaves notifications already on screen.
        clearAllScheduledLocalNotifications(getDefaultLocalNotificationIntent());
    }

    /**
     * Cancel all notifications that might be already created notification centre
     */
    void cancelAlreadyDisplayedNotifications() {
        NotificationManager notificationManager =
                (NotificationManager) settings.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app has shown, not only local ones.
        notificationManager.cancelAll();
    }

    /**
	 * Cancels all alarms scheduled in the alarm manager
	 * @param localNotification
	 */
	public void clearAllScheduledLocalNotifications(Intent localNotification) {
		// Loop through the scheduled notifications and cancel them
		JSONObject localNotifications = settings.getScheduledLocalNotifications();
		for (Iterator<?> iter = localNotifications.keys(); iter.hasNext(); ) {
		    	String localNotificationId = (String)iter.next();
			cancelScheduledLocalNotification(localNotificationId, localNotification);
	        }
        // The whole stored record is dropped after each id has been cancelled.
        settings.clearAllScheduledLocalNotifications();
    }

    private Intent getDefaultLocalNotificationIntent() {
        return new Intent(settings.getContext(), LocalNotificationBroadcastReceiver.class);
    }
}
