/*
 * Turns a scheduled local-notification broadcast into a visible system notification. On receipt it
 * builds the SDK services and asks the remote notification service to split-test the stored push
 * text and campaign. goAsync holds the broadcast open until the response handler runs. The handler
 * shows the notification with the returned text and phash, removes the scheduled entry from
 * Settings by its notification id, and then finishes the pending result. The intent's other extras
 * travel as a JSON string, together with the phash, to NotificationOpenActivity when the user taps
 * the notification.
 */
package com.pribelix.androidportal;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.pribelix.android.sdk.OLAndroidAsyncResponseHandler;
import com.pribelix.android.sdk.OLSplitTestReturnObject;
import com.pribelix.android.sdk.internal.content.interstitial.InterstitialService;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.notification.remote.RemoteNotificationService;
import com.pribelix.android.sdk.internal.settings.Settings;
import com.pribelix.android.sdk.internal.tracking.session.SessionService;
import com.pribelix.android.sdk.notification.local.LocalNotificationBroadcastReceiver;

import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotificationReceiver extends BroadcastReceiver {

	private static final String TAG = UnityGCMNotificationManager.class
			.getSimpleName();
	// Seeded from the clock, then counted up, so two notifications shown in the same millisecond
	// still get their own id.
	private static final AtomicInteger lastId = new AtomicInteger((int) new Date().getTime());

	@Override
	public void onReceive(final Context context, final Intent intent) {
		Log.v(TAG, "Display local notification");

		PackageManager pm = context.getPackageManager();
		ApplicationInfo ai = null;
		// If the lookup fails the exception is swallowed, ai stays null, and the title falls back
		// to "(unknown)".
		try {
			ai = pm.getApplicationInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {

		}
		final String applicationName = (String) (ai != null ? pm
				.getApplicationLabel(ai) : "(unknown)");

		Log.i("LocalNotifReciver", "onReceive");

		// Captured before the async call so the later display step still sees every extra of this
		// broadcast.
		final Bundle bundle = intent.getExtras();
		// Settings and HttpClient come from getInstance, while the three services are built fresh
		// on every receipt, each wrapping the one before it.
		final Settings settings = Settings.getInstance(context);
		HttpClient httpClient = HttpClient.getInstance(context);
		InterstitialService interstitialService = new InterstitialService(
				settings, httpClient);
		SessionService sessionService = new SessionService(settings,
				httpClient, interstitialService);
		final RemoteNotificationService remoteNotificationService = new RemoteNotificationService(
				settings, httpClient, sessionService);

		String pushText = intent
				.getStringExtra(LocalNotificationBroadcastReceiver.PUSH_TEXT);
		String campaign = intent
				.getStringExtra(LocalNotificationBroadcastReceiver.CAMPAIGN);

		// Keeps the broadcast, and with it the process, alive until the split test has answered.
		final PendingResult pendingResult = goAsync();
		// pendingResult.finish is called only from onSuccess, after the notification is shown and
		// its scheduled entry removed.
		remoteNotificationService.splitTestNotification(pushText, campaign,
				new OLAndroidAsyncResponseHandler() {

					@Override
					public void onSuccess(OLSplitTestReturnObject response) {
						String phash = response.getPhash();
						String pushText = response.getPushText();

						// This pushText is the one from the response, and it shadows the intent's
						// text, so the split-test result is what the user sees.
						displayLocalNotification(phash, pushText, context,
								bundle, applicationName);
						// Remove notification from settings
						String notificationId = intent
								.getStringExtra(LocalNotificationBroadcastReceiver.NOTIFICATION_ID);
						// The handler gets the variant or, failing that, the original text, so the
						// scheduled entry is removed either way.
						settings.removeScheduledLocalNotification(notificationId);
						pendingResult.finish();
					}
				});

	}

	/**
	 * Builds the tap intent, registers it as a PendingIntent under a fresh id, and posts the
	 * notification under that same id.
	 */
	private void displayLocalNotification(String phash, String pushText,
			Context context, Bundle bundle, String applicationName) {
		long when = System.currentTimeMillis(); // notification time

		Intent notificationIntent = new Intent(context,
				NotificationOpenActivity.class);
		// NEW_TASK is required to start an activity from a receiver's non-activity context;
		// SINGLE_TOP reuses an instance already on top.
		notificationIntent
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notificationIntent.putExtra(
				LocalNotificationBroadcastReceiver.PHASH, phash);

		Set<String> keys = bundle.keySet();
		JSONObject json = new JSONObject();

		try {
			for (Iterator<String> iterator = keys.iterator(); iterator
					.hasNext();) {
				String key = iterator.next();
				Log.v(TAG, key + ": " + bundle.get(key));
				// The push text and the alarm count that AlarmManager adds are left out. With
				// extras for push text, campaign and notification id, the JSON keeps only the
				// campaign and notification id entries.
				if (!key.equals(LocalNotificationBroadcastReceiver.PUSH_TEXT)
						&& !key.equals(Intent.EXTRA_ALARM_COUNT)) {
					json.put(key, bundle.get(key));
				}
			}
		} catch (JSONException e) {
			// A failing put ends the loop, and the keys already added are kept.
			e.printStackTrace();
		}

		// The "json" extra is attached only when at least one key survived the filter.
		if (!json.toString().equals("{}")) {
			notificationIntent.putExtra("json", json.toString());
		}

		// counted up from the current time to have a unique ID for the pending
		// intent
		int uniqueId = lastId.incrementAndGet();

		// A distinct request code per notification keeps FLAG_UPDATE_CURRENT from overwriting the
		// extras of an earlier notification's PendingIntent.
		PendingIntent contentPendingIntent = PendingIntent.getActivity(context,
				uniqueId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// build notification

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context.getApplicationContext())

		.setContentIntent(contentPendingIntent).setTicker(pushText)
		.setContentText(pushText)
		.setContentTitle(applicationName)
		.setWhen(when)
		.setAutoCancel(true);

		Resources res = context.getResources();
		int smallIconId = res.getIdentifier("notification_icon", "drawable",
				context.getPackageName());
		// notification_icon is used only if it exists and the device is Honeycomb or newer.
		// Otherwise app_icon is looked up, which gives 0 if it is also missing.
		if (smallIconId != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			builder.setSmallIcon(smallIconId);
		else {
			smallIconId = res.getIdentifier("app_icon", "drawable",
					context.getPackageName());
			builder.setSmallIcon(smallIconId);
		}

		builder.setDefaults(Notification.DEFAULT_VIBRATE
				| Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);

		// build the final notification and display it
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reusing uniqueId as the notification id means a later notification never replaces an
		// earlier one.
		mNotificationManager.notify(uniqueId, builder.build());
	}

}
