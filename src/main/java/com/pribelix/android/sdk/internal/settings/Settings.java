package com.pribelix.android.sdk.internal.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.notification.local.LocalNotificationBroadcastReceiver;

import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's persistent state, kept in the private preferences file OLAL_Settings: keys,
 * ids, tokens, phash, session id and lengths and the scheduled local notifications. The current
 * activity and the two app open flags belong to the running process and are held in memory.
 */
public class Settings {
    private static final String SETTINGS_FILE = "OLAL_Settings";
    private static final String APP_KEY = "AppKey";
    private static final String PORTFOLIO_APP_KEY = "PortfolioAppKey";
    private static final String TRACKING_ID = "TrackingId";
    private static final String PREVIOUS_TRACKING_ID = "PreviousTrackingId";
    private static final String PORTFOLIO_TRACKING_ID = "PortfolioTrackingId";
    private static final String PREV_PORTFOLIO_TRACKING_ID = "PrevPortfolioTrackingId";
    private static final String DEVICE_UUID = "DeviceUuid";
    private static final String DEVICE_TOKEN = "DeviceToken";
    private static final String PREVIOUS_DEVICE_TOKEN = "PreviousDeviceToken";
    private static final String PHASH = "Phash";
    private static final String SESSION_ID = "SessionId";
    private static final String LAST_SESSION_LENGTH = "LastSessionLength";
    private static final String SESSION_COUNT = "SessionCount";
    private static final String TOTAL_SESSION_LENGTH = "TotalSessionLength";
    private static final String LIBRARY_INSTALL_TIME = "LibraryInstallTime";
    private static final String SCHEDULED_LOCAL_NOTIFICATIONS = "ScheduledLocalNotifications";

    private static Settings instance;

    private Context context;
    private SharedPreferences preferences;
    private Activity currentActivity;
    private boolean pushMessageOpened = false;
    private boolean appOpenInterstitialShown = false;

    private Settings(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);
        if (!preferences.contains(LIBRARY_INSTALL_TIME)) {
            preferences.edit().putLong(LIBRARY_INSTALL_TIME, System.currentTimeMillis()).apply();
        }
    }

    /**
     * One instance per application context; a caller with another application context (a new
     * process state) gets a fresh one.
     */
    public static synchronized Settings getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != appContext) {
            instance = new Settings(appContext);
        }
        return instance;
    }

    public Context getContext() {
        return context;
    }

    // keys

    /**
     * @return the stored app key, null until init() stored one
     */
    public String getAppKey() {
        return preferences.getString(APP_KEY, null);
    }

    public void setAppKey(String appKey) {
        putString(APP_KEY, appKey);
    }

    /**
     * @return the portfolio app key, null when none is set
     */
    public String getPortfolioAppKey() {
        return preferences.getString(PORTFOLIO_APP_KEY, null);
    }

    public void setPortfolioAppKey(String portfolioAppKey) {
        putString(PORTFOLIO_APP_KEY, portfolioAppKey);
    }

    public void resetPortfolioAppKey() {
        preferences.edit().remove(PORTFOLIO_APP_KEY).apply();
    }

    // ids

    /**
     * @return the tracking id; the device's own id until another one is set, never null
     */
    public String getTrackingId() {
        return preferences.getString(TRACKING_ID, getDeviceUuid());
    }

    public void setTrackingId(String trackingId) {
        putString(TRACKING_ID, trackingId);
    }

    /**
     * @return the tracking id used before the current one, "" when there was none
     */
    public String getPreviousTrackingId() {
        return preferences.getString(PREVIOUS_TRACKING_ID, "");
    }

    public void setPreviousTrackingId(String previousTrackingId) {
        putString(PREVIOUS_TRACKING_ID, previousTrackingId);
    }

    /**
     * @return the portfolio tracking id, "" when none is set
     */
    public String getPortfolioTrackingId() {
        return preferences.getString(PORTFOLIO_TRACKING_ID, "");
    }

    public void setPortfolioTrackingId(String portfolioTrackingId) {
        putString(PORTFOLIO_TRACKING_ID, portfolioTrackingId);
    }

    /**
     * @return the previous portfolio tracking id, null when there was none
     */
    public String getPrevPortfolioTrackingId() {
        return preferences.getString(PREV_PORTFOLIO_TRACKING_ID, null);
    }

    public void setPrevPortfolioTrackingId(String prevPortfolioTrackingId) {
        putString(PREV_PORTFOLIO_TRACKING_ID, prevPortfolioTrackingId);
    }

    /**
     * @return this device's id, made once as a random UUID unless one was set
     */
    public String getDeviceUuid() {
        String deviceUuid = preferences.getString(DEVICE_UUID, null);
        if (deviceUuid == null) {
            deviceUuid = UUID.randomUUID().toString();
            putString(DEVICE_UUID, deviceUuid);
        }
        return deviceUuid;
    }

    public void setDeviceUuidKey(String deviceUuid) {
        putString(DEVICE_UUID, deviceUuid);
    }

    // tokens

    /**
     * @return the push token, null until one is registered
     */
    public String getDeviceToken() {
        return preferences.getString(DEVICE_TOKEN, null);
    }

    /**
     * A token other than the stored one keeps the stored one as the previous token.
     */
    public void setDeviceToken(String deviceToken) {
        String current = getDeviceToken();
        SharedPreferences.Editor editor = preferences.edit();
        if (current != null && !current.equals(deviceToken)) {
            editor.putString(PREVIOUS_DEVICE_TOKEN, current);
        }
        editor.putString(DEVICE_TOKEN, deviceToken).apply();
    }

    /**
     * @return the push token before the current one, "" when there was none
     */
    public String getPreviousDeviceToken() {
        return preferences.getString(PREVIOUS_DEVICE_TOKEN, "");
    }

    // phash

    /**
     * @return the phash sessions and events are tracked with, "" when none
     */
    public String getPhash() {
        return preferences.getString(PHASH, "");
    }

    public void setPhash(String phash) {
        putString(PHASH, phash == null ? "" : phash);
    }

    // session

    /**
     * @return the id of the current session, made when first asked for after a session end
     */
    public String getSessionId() {
        String sessionId = preferences.getString(SESSION_ID, null);
        if (sessionId == null) {
            sessionId = UUID.randomUUID().toString();
            putString(SESSION_ID, sessionId);
        }
        return sessionId;
    }

    /**
     * Length in seconds of the session being ended, counted in by updateSettingsForSessionEnd.
     */
    public void setLastSessionLength(int seconds) {
        preferences.edit().putInt(LAST_SESSION_LENGTH, seconds).apply();
    }

    public int getSessionCount() {
        return preferences.getInt(SESSION_COUNT, 0);
    }

    public long getTotalSessionLength() {
        return preferences.getLong(TOTAL_SESSION_LENGTH, 0);
    }

    /**
     * Counts the ended session into the totals and drops its id, so the next session gets a new
     * one.
     */
    public void updateSettingsForSessionEnd() {
        preferences.edit()
                .putInt(SESSION_COUNT, getSessionCount() + 1)
                .putLong(TOTAL_SESSION_LENGTH, getTotalSessionLength() + preferences.getInt(LAST_SESSION_LENGTH, 0))
                .remove(LAST_SESSION_LENGTH)
                .remove(SESSION_ID)
                .apply();
    }

    public long getLibraryInstallTime() {
        return preferences.getLong(LIBRARY_INSTALL_TIME, 0);
    }

    public long getAppCleanInstallTime() throws PackageManager.NameNotFoundException {
        return getPackageInfo().firstInstallTime;
    }

    // flags and current activity (this process only)

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }

    public boolean isPushMessageOpened() {
        return pushMessageOpened;
    }

    public void setPushMessageOpened(boolean pushMessageOpened) {
        this.pushMessageOpened = pushMessageOpened;
    }

    public boolean isAppOpenInterstitialShown() {
        return appOpenInterstitialShown;
    }

    public void setAppOpenInterstitialShown(boolean appOpenInterstitialShown) {
        this.appOpenInterstitialShown = appOpenInterstitialShown;
    }

    // scheduled local notifications, stored as {"id": {"extra": "text value", ...}}

    /**
     * Records the text extras of a scheduled notification intent under its NOTIFICATION_ID.
     */
    public void addScheduledLocalNotificationId(Intent intent) {
        String id = intent.getStringExtra(LocalNotificationBroadcastReceiver.NOTIFICATION_ID);
        Bundle extras = intent.getExtras();
        if (id == null || extras == null) {
            return;
        }
        try {
            JSONObject notification = new JSONObject();
            for (String key : extras.keySet()) {
                if (extras.get(key) instanceof String) {
                    notification.put(key, extras.getString(key));
                }
            }
            JSONObject all = getScheduledLocalNotifications();
            all.put(id, notification);
            putString(SCHEDULED_LOCAL_NOTIFICATIONS, all.toString());
        } catch (JSONException e) {
            Logger.e("OLAL-Lib", "Failed to store scheduled local notification " + id, e);
        }
    }

    /**
     * @return the recorded extras of one scheduled notification
     * @throws JSONException when no notification is recorded under the id
     */
    public JSONObject getScheduledNotification(String id) throws JSONException {
        return getScheduledLocalNotifications().getJSONObject(id);
    }

    /**
     * @return a copy of all recorded notifications by id
     */
    public JSONObject getScheduledLocalNotifications() {
        try {
            return new JSONObject(preferences.getString(SCHEDULED_LOCAL_NOTIFICATIONS, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public void removeScheduledLocalNotification(String id) {
        JSONObject all = getScheduledLocalNotifications();
        if (id != null && all.remove(id) != null) {
            putString(SCHEDULED_LOCAL_NOTIFICATIONS, all.toString());
        }
    }

    public void clearAllScheduledLocalNotifications() {
        preferences.edit().remove(SCHEDULED_LOCAL_NOTIFICATIONS).apply();
    }

    // app and device

    public String getAppName() {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        return context.getPackageManager().getApplicationLabel(applicationInfo).toString();
    }

    /**
     * @return the app's version code
     */
    public String getAppVersion() {
        try {
            return Integer.toString(getPackageInfo().versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * @return the app's version name
     */
    public String getAppVersionName() {
        try {
            return getPackageInfo().versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public String getPlatform() {
        return "Android";
    }

    public String getOsName() {
        return "Android";
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public String getDeviceType() {
        return Build.MODEL;
    }

    public String getDeviceVersion() {
        return Build.DEVICE;
    }

    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * @return the device's offset from GMT in minutes, e.g. 60 for GMT+01:00
     */
    public int getTimeZoneOffSetFromGMT() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
    }

    private PackageInfo getPackageInfo() throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    private void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
