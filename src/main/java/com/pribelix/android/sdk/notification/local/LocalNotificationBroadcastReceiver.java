/*
 * Shows a scheduled local notification when its broadcast arrives. onReceive builds the session
 * and remote notification services and asks for a split-test version of the push text for the
 * campaign, keeping the broadcast alive with goAsync until the answer comes. launchNotification
 * then builds the notification with the app name as title and points its tap action at the
 * activity class named in the extras. It copies the phash and metadata into that activity's
 * intent, posts the notification and drops the entry from the scheduled list in settings.
 */
package com.pribelix.android.sdk.notification.local;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.pribelix.android.sdk.OLAndroidAsyncResponseHandler;
import com.pribelix.android.sdk.OLSplitTestReturnObject;
import com.pribelix.android.sdk.internal.content.interstitial.InterstitialService;
import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.notification.remote.RemoteNotificationService;
import com.pribelix.android.sdk.internal.settings.Settings;
import com.pribelix.android.sdk.internal.tracking.session.SessionService;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotificationBroadcastReceiver extends BroadcastReceiver {

    /**
     * Names of the intent extras read by this receiver; they are mutable statics, so a change to
     * one affects every later broadcast in the process.
     */
    public static String PUSH_TEXT = "ol_text";
    public static String PHASH = "ol_p";
    public static String CAMPAIGN = "CAMPAIGN";
    public static String SMALL_ICON_ID = "SMALL_ICON_ID";
    public static String METADATA = "METADATA";
    public static String NOTIFICATION_ID = "NOTIFICATION_ID";
    public static String ACTIVITY_ON_NOTIFICATION_OPEN = "ACTIVITY_ON_NOTIFICATION_OPEN";

    /**
     * Set at the start of each onReceive and read later by launchNotification from the async
     * callback.
     */
    Context context;
    Settings settings;

    @Override
    public void onReceive(Context context, final Intent intent) {
        Logger.v("OLAL-Lib", ": Local notification fired: " + dumpIntent(intent));
        this.context = context;
        settings = Settings.getInstance(context);
        HttpClient httpClient = HttpClient.getInstance(context);
        InterstitialService interstitialService = new InterstitialService(settings, httpClient);
        SessionService sessionService = new SessionService(settings, httpClient, interstitialService);
        RemoteNotificationService remoteNotificationService = new RemoteNotificationService(settings, httpClient, sessionService);
        String pushText = intent.getStringExtra(PUSH_TEXT);
        String campaign = intent.getStringExtra(CAMPAIGN);
        // The notification is shown, and its scheduled entry removed, from onSuccess, which gets
        // the variant or the original text. The broadcast, and with it the process, is kept alive
        // until then.
        final PendingResult pendingResult = goAsync();
        remoteNotificationService.splitTestNotification(pushText, campaign, new OLAndroidAsyncResponseHandler() {
            @Override
            public void onSuccess(OLSplitTestReturnObject response) {

                // Both values come from the split-test response rather than from the intent's own
                // extras.
                String phash = response.getPhash();
                String pushText = response.getPushText();
                launchNotification(intent, phash, pushText);
                pendingResult.finish();
            }
        });
    }

    /**
     * Builds a log string of every extra as [key=value]. For example, extras ol_text=Hi and
     * CAMPAIGN=c1 give [ol_text=Hi][CAMPAIGN=c1] in key-set order, and an intent with no extras
     * gives an empty string.
     */
    static String dumpIntent(final Intent i){
        String intentDescription = "";
        Bundle bundle = i.getExtras();
        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            for (String key: keys) {
                intentDescription = intentDescription + "["+ key + "=" + bundle.get(key)+"]";
            }
        }
        return intentDescription;
    }

    void launchNotification(Intent intent, String phash, String pushText) {
        // The small icon comes from SMALL_ICON_ID, with -1 used when that extra is absent.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setContentTitle(settings.getAppName())
                .setContentText(pushText)
                .setSmallIcon(intent.getIntExtra(SMALL_ICON_ID, -1));
        mBuilder.setAutoCancel(true);
        mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
        Intent notificationContentIntent = getNotificationContentIntent(context, intent);
        // The phash is written first, so a metadata key named p overwrites it below.
        notificationContentIntent.putExtra("p", phash);
        String metadata = intent.getStringExtra(METADATA);
        if (metadata != null && metadata.length() != 0) {
            JSONObject mdata = null;
            try {
                mdata = new JSONObject(metadata);
            } catch (JSONException e) {
                Logger.e("OLAL-Lib", "Json error in launch local notification", e);
            }
            if (mdata != null) {
                // Each top-level metadata key becomes a string extra on the content intent. A key
                // whose value getString rejects is skipped, and metadata that fails to parse as
                // JSON adds no extras at all.
                Iterator<String> iter = mdata.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    try {
                        String value = mdata.getString(key);
                        notificationContentIntent.putExtra(key, value);
                    } catch (JSONException ignore) {

                    }
                }
            }
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means an existing matching PendingIntent has its
        // extras replaced by these, so tapping an older notification delivers the newest extras.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, notificationContentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 0 is used for every notification, so a new one replaces any notification from this
        // receiver that is still shown.
        mNotificationManager.notify(0, mBuilder.build());
        // clear from scheduled notification list
        String notificationId = intent.getStringExtra(NOTIFICATION_ID);
        settings.removeScheduledLocalNotification(notificationId);
    }

    /**
     * Resolves the activity class by name from ACTIVITY_ON_NOTIFICATION_OPEN and returns an
     * explicit intent for it; a ClassNotFoundException is logged.
     */
    protected static Intent getNotificationContentIntent(Context context, Intent intent) {
        String onNotificationOpenClassString = intent.getStringExtra(ACTIVITY_ON_NOTIFICATION_OPEN);
        Class<?> onNotificationOpenClass = null;
        try {
            onNotificationOpenClass = Class.forName(onNotificationOpenClassString);
        } catch (ClassNotFoundException e) {
            Logger.e("OLAL-Lib", "Failed to create activity for notification intent", e);
        }
        return new Intent(context, onNotificationOpenClass);
    }
}
