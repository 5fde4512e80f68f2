package com.pribelix.androidportal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pribelix.android.sdk.OlAndroidLibrary;
import com.pribelix.android.sdk.notification.local.LocalNotificationBroadcastReceiver;

/**
 * Opened by a tapped portal notification: hands its phash to the library as an opened push, then
 * opens the app's launcher activity with the notification's extras.
 */
public class NotificationOpenActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		String phash = intent.getStringExtra(LocalNotificationBroadcastReceiver.PHASH);
		if (phash != null && phash.length() > 0) {
			OlAndroidLibrary.getInstance(this).appSessionStart(phash);
		}

		Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (launchIntent != null) {
			launchIntent.putExtras(intent);
			startActivity(launchIntent);
		}
		finish();
	}
}
