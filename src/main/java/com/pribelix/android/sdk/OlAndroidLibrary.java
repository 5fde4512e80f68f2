package com.pribelix.android.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;

import com.pribelix.android.sdk.content.interstitial.Placement;
import com.pribelix.android.sdk.exception.InvalidOptionsException;
import com.pribelix.android.sdk.exception.LibraryException;
import com.pribelix.android.sdk.exception.LibraryInitialisationException;
import com.pribelix.android.sdk.internal.content.interstitial.InterstitialService;
import com.pribelix.android.sdk.internal.location.geo.GeoLocationService;
import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.network.PribelixEndpoints;
import com.pribelix.android.sdk.internal.notification.local.LocalNotificationService;
import com.pribelix.android.sdk.internal.notification.remote.RemoteNotificationService;
import com.pribelix.android.sdk.internal.settings.Settings;
import com.pribelix.android.sdk.internal.settings.Validation;
import com.pribelix.android.sdk.internal.tracking.event.EventService;
import com.pribelix.android.sdk.internal.tracking.session.SessionService;
import com.pribelix.android.sdk.internal.tracking.tag.TagService;
import com.pribelix.android.sdk.tracking.tag.TagType;

import java.util.List;

import org.json.JSONObject;

/**
 * Main class for OLAndroidLibrary. Exposes public API methods to be consumed by client application.
 */
public class OlAndroidLibrary {


    // ###########################
    // Fields
    // ###########################

    public static final String TAG = "OLAL-Lib";
    public static final String VERSION_NUMBER = "1.3.2";

    /**
     * The one shared instance. Each init() call replaces it, and the services of the previous
     * instance are no longer reachable from here.
     */
    private static OlAndroidLibrary instance;

    private LocalNotificationService localNotificationService;
    private RemoteNotificationService remoteNotificationService;

    private GeoLocationService geoLocationService;
    private InterstitialService interstitialService;
    private SessionService sessionService;
    private TagService tagService;
    private EventService eventService;

    private static final String STAGING_APP_PACKAGE = "com.pribelix.devappstaging";


    // ###########################
    // Constructors
    // ###########################

    private OlAndroidLibrary(Context context, Options options) {

        // Logged as "OLAL-" plus the version, for example "OLAL-1.3.2".
        String libVersion = "OLAL-" + VERSION_NUMBER;
        Logger.d(TAG, "OLAndroidLibrary Version: " + libVersion);

        logDeviceInfo();

        // The endpoints are static fields, so every construction overwrites them for the whole
        // process. They are set before any service is built, so services created below see the
        // staging or production values from the start.
        configureEndpoints(context);

        // Settings and HttpClient come from their own getInstance calls, and the same two objects
        // are passed to every service built below.
        Settings settings = Settings.getInstance(context);
        HttpClient httpClient = HttpClient.getInstance(context);

        // The shared instance of the InterstitialService
        interstitialService = new InterstitialService(settings, httpClient);

        // The shared instance of the GeoLocationService. It is built whatever the options say, so
        // geoLocationUpdate() and registerLocationUpdates() work also when init() had location
        // updates off and after getInstance() rebuilt the instance; init() registers for updates
        // only when they are enabled.
        geoLocationService = new GeoLocationService(settings, httpClient);

        // The shared instance of the SessionService
        sessionService = new SessionService(settings, httpClient, interstitialService);

        // The shared instance of the RemoteNotificationService
        remoteNotificationService = new RemoteNotificationService(settings, httpClient, sessionService);

        // The shared instance of the LocalNotificationService
        localNotificationService = new LocalNotificationService(settings);

        //The shared instance of TagService
        tagService = new TagService(settings, httpClient, sessionService);

        // The shared instance of EventService
        eventService = new EventService(settings, httpClient);

    }

    // ###########################
    // Initialisation
    // ###########################

    /**
     * Initialises the Library with some basic configuration. This method has to be called before any other method
     * in the Library.
     *
     * @param application the application
     * @param options     the library options, including the application key
     */
    public static void init(Application application, Options options) throws LibraryException {
        // Validation runs before any state changes. A rejected call leaves the existing instance
        // and stored settings as they were.
        Logger.d(TAG, "OlAndroidLibrary: Initialising library with options...");

        // Checked first, so a null application is reported even if options are also bad.
        if (application == null) {
            throw new InvalidOptionsException("Application cannot be null.");
        }

        // options itself is dereferenced here, so it must be non-null. Only the application
        // argument is checked explicitly.
        if (!Validation.isValidAppKey(options.appKey)) {
            throw new InvalidOptionsException("App key is empty or invalid length.");
        }

        // Only the application context is handed to the constructor and to Settings, never the
        // Application object itself.
        Context context = application.getApplicationContext();
        // The instance is assigned before the settings below are written. This lets the location
        // and interstitial registrations further down call through it.
        instance = new OlAndroidLibrary(context, options);

        Settings settings = Settings.getInstance(context);
        // getInstance() treats a stored app key as proof of initialisation, so the key must be
        // written before init() returns.
        settings.setAppKey(options.appKey);

        // Set any portfolio values.
        if (options.portfolioAppKey != null) {
            // The stored portfolio key is reset before the new one is set. When
            // options.portfolioAppKey is null, neither call runs and whatever Settings already
            // holds is kept.
            settings.resetPortfolioAppKey();
            settings.setPortfolioAppKey(options.portfolioAppKey);
        }
        // A null tracking ID, or a null portfolio tracking ID, leaves the stored value unchanged
        // rather than clearing it.
        if (options.trackingId != null) settings.setTrackingId(options.trackingId);
        if (options.portfolioTrackingId != null) settings.setPortfolioTrackingId(options.portfolioTrackingId);

        // Register for location updates if requested.
        if (options.locationUpdatesEnabled) instance.registerLocationUpdates(true);
        // Register for app open interstitials if requested.
        if (options.appOpenInterstitialIntent != null) {
            // Runs only after the instance is assigned, because registration goes through the
            // instance's interstitialService.
            instance.registerForAppOpenInterstitial(options.appOpenInterstitialIntent);
        }


        Logger.d(TAG, "OlAndroidLibrary: Library has been initialised.");
    }

    /**
     * Get the Singleton instance for this library
     * OlAndroidLibrary.init() needs to be called before any other method.
     *
     * @return Instance of OlAndroidLibrary if Init method was called successfully
     */
    public static OlAndroidLibrary getInstance(Context context) {
        // Initialisation is judged by the app key stored in Settings, not by the static field.
        // LibraryInitialisationException must be unchecked, since this method declares no throws
        // clause.
        Settings settings = Settings.getInstance(context);
        if (settings.getAppKey() == null) {
            throw new LibraryInitialisationException("Please initialise the library before accessing it.");
        }

        // Reached when a key is stored but no instance exists. The rebuilt instance has null
        // options, so no app open interstitial is registered.
        if (instance == null) {
            // Uses the caller's context as given, unlike init(), which passes the application
            // context.
            instance = new OlAndroidLibrary(context, null);
        }

        return instance;
    }

    /**
     * Check whether library has been initialised.
     *
     * @return True if library was initialised.
     */
    public static boolean isInitialised() {
        // Looks only at the static field. It can return false while getInstance() would still
        // succeed by rebuilding from the stored app key.
        return instance != null;
    }


    // ###########################
    // Public Methods - App Open Interstitials
    // ###########################

    /**
     * Register the specified intent to receive when the app is opened.
     *
     * @param appOpenInterstitial The intent to receive.
     */
    public void registerForAppOpenInterstitial(Intent appOpenInterstitial) {
        // Delegates directly; the intent is not checked here.
        interstitialService.registerForAppOpen(appOpenInterstitial);
    }

    // ###########################
    // Public Methods - Interstitials
    // ###########################

    /**
     * Use the specified placement to display an interstitial.
     *
     * @param placement          The placement to invoke.
     * @param interstitialIntent The intent used to display the interstitial.
     * @param currentActivity    The current activity.
     */
    public void displayInterstitial(Placement placement, Intent interstitialIntent, Activity currentActivity) {
        interstitialService.usePlacement(placement, interstitialIntent, currentActivity);
    }


    // ###########################
    // Public Methods
    // ###########################

    /**
     * Send information of geo location to Pribelix cloud
     *
     * @param currentLocation the current location
     */
    public void geoLocationUpdate(Location currentLocation) {
        geoLocationService.geoLocationUpdate(currentLocation);
    }

    /**
     * Register for (or deregister from) location updates.
     *
     * @param start Whether to start (or stop) location updates
     */
    public void registerLocationUpdates(boolean start) {
        // Also called by init() with true when location updates are enabled.
        geoLocationService.registerLocationUpdates(start);
    }

    /**
     * Registers a new device
     *
     * @param deviceToken The device token
     */
    public void registerDevice(String deviceToken) {
        remoteNotificationService.registerDevice(deviceToken);
    }

    /**
     * Registers a new device and adds the specified tags
     *
     * @param deviceToken The device token
     * @param tags        List of tag objects
     */
    public void registerDeviceWithTags(String deviceToken, List<JSONObject> tags) {
        // Uses the two-argument overload of registerDevice, which takes the tag list alongside the
        // token.
        remoteNotificationService.registerDevice(deviceToken, tags);
    }

    /**
     * Unregisters user from receiving push notifications
     *
     * @param deviceToken The device token
     */
    public void unregisterDevice(String deviceToken) {
        remoteNotificationService.unregisterUser(deviceToken);
    }

    /**
     * Initiate split test notification
     *
     * @param aText         Text of notification
     * @param aUUID         Token for the notification campaign
     * @param aResponseBase Callback interface
     */
    public void splitTestNotification(String aText, String aUUID, OLAndroidAsyncResponseHandler aResponseBase) {
        remoteNotificationService.splitTestNotification(aText, aUUID, aResponseBase);
    }

    /**
     * Schedules a local notification.
     *
     * @param aText                       Text to show in notification
     * @param aUUID                       Campaign token for the notification
     * @param aTimeStamp                  Time when the notification should be delivered
     * @param aDestinationActivityClass   The activity that should handle the notification when opened by the user
     * @param aResourceIdForSmallIconView The icon drawable resource id
     * @return Id of the scheduled notification
     */
    public String scheduleLocalNotification(String aText, String aUUID, long aTimeStamp, Class<? extends Activity> aDestinationActivityClass, int aResourceIdForSmallIconView) {
        // The long argument is passed as a timestamp here. The two overloads below take a delay in
        // milliseconds instead.
        return localNotificationService.scheduleLocalNotification(aText, aUUID, aTimeStamp, aDestinationActivityClass, aResourceIdForSmallIconView);
    }

    /**
     * Schedules a local notification.
     *
     * @param aText                       Text to show in notification
     * @param aUUID                       Campaign token for the notification
     * @param aTimeDelay                  Time delay before notification should be fired (in milliseconds)
     * @param aJSONMetaData               Metadata to pass with the notification
     * @param aDestinationActivityClass   The activity that should handle the notification when opened by the user
     * @param aResourceIdForSmallIconView The icon drawable resource id
     * @return Id of the scheduled notification
     */
    public String scheduleLocalNotification(String aText, String aUUID, long aTimeDelay, String aJSONMetaData, Class<? extends Activity> aDestinationActivityClass, int aResourceIdForSmallIconView) {
        return localNotificationService.scheduleLocalNotification(aText, aUUID, aTimeDelay, aJSONMetaData, aDestinationActivityClass, aResourceIdForSmallIconView);
    }

    /**
     * Schedules a local notification.
     *
     * @param aIntent                     Intent to schedule with delay
     * @param aText                       Text to show in notification
     * @param aUUID                       Campaign token for the notification
     * @param aTimeDelay                  Time delay before notification should be fired (in milliseconds)
     * @param aJSONMetaData               Metadata to pass with the notification
     * @param aDestinationActivityClass   The activity that should handle the notification when opened by the user
     * @param aResourceIdForSmallIconView The icon drawable resource id
     * @return Id of the scheduled notification
     */
    public String scheduleLocalNotification(Intent aIntent, String aText, String aUUID, long aTimeDelay, String aJSONMetaData, Class<? extends Activity> aDestinationActivityClass, int aResourceIdForSmallIconView) {
        return localNotificationService.scheduleLocalNotification(aIntent, aText, aUUID, aTimeDelay, aJSONMetaData, aDestinationActivityClass, aResourceIdForSmallIconView);
    }

    /**
     * Reschedules a local notification.
     *
     * @param aLocalNotificationIdStr         The notification id to reschedule
     * @param aUpdatedLocalNotificationIntent The updated notification intent
     * @param aStartDelay                     Time delay before notification should be fired (in milliseconds).
     */
    public void rescheduleLocalNotification(String aLocalNotificationIdStr, Intent aUpdatedLocalNotificationIntent, long aStartDelay) {
        localNotificationService.rescheduleLocalNotification(aLocalNotificationIdStr, aUpdatedLocalNotificationIntent, aStartDelay);
    }

    /**
     * Cancels scheduled local notification. The passed string should refer to a scheduled notification (returned from the scheduleLocalNotification method)
     *
     * @param localNotificationId Notification token to cancel
     */
    public void cancelScheduledLocalNotification(String localNotificationId) {
        // The ID should be one returned by a scheduleLocalNotification overload.
        localNotificationService.cancelScheduledLocalNotification(localNotificationId);
    }

    /**
     * Cancels scheduled local notification. The passed string should refer to a scheduled notification (returned from the scheduleLocalNotification method)
     *
     * @param localNotificationId Notification token to cancel
     * @param updateServiceIntent The intent the notification was scheduled with.
     */
    public void cancelScheduledLocalNotification(String localNotificationId, Intent updateServiceIntent) {
        localNotificationService.cancelScheduledLocalNotification(localNotificationId, updateServiceIntent);
    }

    public void clearAllPendingNotifications() {
        localNotificationService.clearAllPendingNotifications();
    }

    /**
     * Cancels all scheduled local notifications.
     *
     * @param aUpdateServiceIntent The intent the notifications were scheduled with.
     */
    public void cancelAllScheduledLocalNotifications(Intent aUpdateServiceIntent) {
        localNotificationService.cancelAllScheduledLocalNotifications(aUpdateServiceIntent);
    }

    public void cancelAllScheduledLocalNotifications() {
        localNotificationService.cancelAllScheduledLocalNotifications();
    }

    /**
     * Clears all scheduled local notifications.
     *
     * @param aUpdateServiceIntent The intent the notifications were scheduled with.
     */
    public void clearAllScheduledLocalNotifications(Intent aUpdateServiceIntent) {
        localNotificationService.clearAllScheduledLocalNotifications(aUpdateServiceIntent);
    }


    /**
     * Log onResume triggered (if the onResume method is called manually)
     *
     * @param activity Current activity
     */
    public void registerResume(Activity activity) {
        sessionService.registerResume(activity);
    }

    /**
     * Log onPause triggered (if the onPause method is called manually)
     *
     * @param activity Current activity
     */
    public void registerPause(Activity activity) {
        sessionService.registerPause(activity);
    }

    /**
     * Sets the tracking id together with the portfolio tracking id.
     *
     * @param pTrackingId          The new TrackingId
     * @param pPortfolioTrackingId The new portfolio TrackingId
     */
    public void setTrackingIdWithPortfolioTrackingId(String pTrackingId, String pPortfolioTrackingId) {
        sessionService.setTrackingIdWithPortfolioTrackingId(pTrackingId, pPortfolioTrackingId);
    }

    /**
     * Sets the tracking id.
     *
     * @param pTrackingId The new TrackingId
     */
    public void setTrackingID(String pTrackingId) {
        sessionService.setTrackingId(pTrackingId);
    }

    /**
     * Begins an App Phash Session
     *
     * @param aPhash Phash value
     */
    public void appSessionStart(String aPhash) {
        sessionService.appSessionStart(aPhash);
    }

    public void appSessionEnd() {
        sessionService.appSessionEnd();
    }

    public void pushPhashForTracking(String aPhash) {
        sessionService.pushPhashForTracking(aPhash);
    }

    /**
     * Tracks an open for the last phash.
     */
    public void trackLastPhashOpen() {
        sessionService.trackLastPhashOpen();
    }

    /**
     * Entry point to the library for the intent which launched your app,
     * such as notifications, deep links, etc.
     *
     * @param aIntent Activity's intent.
     */
    public void registerIntent(Intent aIntent) {
        sessionService.registerIntent(aIntent);
    }


    /**
     * Whether or not a session is currently in progress.
     *
     * @return True if there is a session in progress.
     */
    public boolean isSessionInProgress() {
        return sessionService.isSessionInProgress();
    }

    /**
     * @return App key.
     */
    public String getAppKey() {
        // All of these getters read through sessionService, not directly from Settings.
        return sessionService.getAppKey();
    }

    /**
     * @return Tracking ID.
     */
    public String getTrackingId() {
        return sessionService.getTrackingId();
    }

    /**
     * @return Portfolio App Key (optional).
     */
    public String getPortfolioAppKey() {
        return sessionService.getPortfolioAppKey();
    }

    /**
     * @return Portfolio Tracking ID (optional).
     */
    public String getPortfolioTrackingId() {
        return sessionService.getPortfolioTrackingId();
    }

    /**
     * Get the id of this device.
     *
     * @return Unique ID for this device
     */
    public String getDeviceId() {
        return sessionService.getDeviceId();
    }

    public String getDeviceToken() {
        return sessionService.getDeviceToken();
    }

    // ###########################
    // Public Methods - Tag Service API
    // ###########################

    /**
     * Retrieve the value of an individual tag
     *
     * @param tagName         name of the tag to retrieve
     * @param responseHandler callback receiving the tag value
     */
    public void getTagValue(String tagName, OLAndroidAsyncResponseHandler responseHandler) {
        tagService.getTagValue(tagName, responseHandler);
    }

    /**
     * Delete all tags
     */
    public void deleteAllTags() {
        tagService.deleteTagAll();
    }

    /**
     * Set a single tag in Pribelix.
     *
     * @param tagKey   tag key to store
     * @param tagValue tag value to store
     * @param tagType  type of the tag
     */
    public void setTagValue(String tagKey, String tagValue, TagType tagType) {
        tagService.setTagValue(tagKey, tagValue, tagType);
    }

    /**
     * Batch set multiple tags at one time
     *
     * @param tags list of tag objects
     */
    public void batchSetTag(List<JSONObject> tags) {
        tagService.batchSetTag(tags);
    }


    // ###########################
    // Public Methods - EventService API
    // ###########################

    /**
     * Register a generic application event.
     *
     * @param aEventType  An Event Type label, as registered with the dashboard.
     * @param aEventLabel A case sensitive event label to associate to the event type within the dashboard
     */
    public void registerAppEvent(String aEventType, String aEventLabel) {
        eventService.registerAppEvent(aEventType, aEventLabel);
    }

    /**
     * Register an application event with a phash.
     *
     * @param aEventType  An Event Type label, as registered with the dashboard.
     * @param aEventLabel A case sensitive event label to associate to the event type within the dashboard
     * @param aEventPHash The phash to associate to the event.
     */
    public void registerAppEvent(String aEventType, String aEventLabel, String aEventPHash) {
        eventService.registerAppEvent(aEventType, aEventLabel, aEventPHash);
    }


    /**
     * Register a generic application event for a specific device uuid.
     *
     * @param aClientDeviceID The device's uuid.
     * @param aEventType      An Event Type label, as registered with the dashboard.
     * @param aEventLabel     A case sensitive event label to associate to the event type within the dashboard
     */
    public void registerAppEventForDevice(String aClientDeviceID, String aEventType, String aEventLabel) {
        eventService.registerAppEventForDevice(aClientDeviceID, aEventType, aEventLabel);
    }

    /**
     * Register an application event with a phash for a specific device uuid.
     *
     * @param aClientDeviceID The device's uuid.
     * @param aEventType      An Event Type label, as registered with the dashboard.
     * @param aEventLabel     A case sensitive event label to associate to the event type within the dashboard
     * @param aEventPHash     The phash to associate to the event.
     */
    public void registerAppEventForDevice(String aClientDeviceID, String aEventType, String aEventLabel, String aEventPHash) {
        eventService.registerAppEventForDevice(aClientDeviceID, aEventType, aEventLabel, aEventPHash);
    }


    //########################################
    // Private methods
    //########################################

    /**
     * Sets the endpoints URL's to point to either production or staging servers
     */
    private void configureEndpoints(Context context) {
        // This is a substring match, not an equality check. Any package containing the staging
        // name, for example "com.pribelix.devappstaging.debug", gets the staging endpoints;
        // every other package gets production.
        if (context.getPackageName().contains(STAGING_APP_PACKAGE)) {
            configureStagingEndpoints();
        } else {
            configureProductionEndpoints();
        }
    }

    private void configureProductionEndpoints() {
        PribelixEndpoints.pushUrl = "https://ws.pribelix.com/v1/device";
        PribelixEndpoints.mdnABTestingUrl = "https://mdn.pribelix.com/message/analytics";
        PribelixEndpoints.feedUrl = "https://api.pribelix.com/1.0/feed";
        PribelixEndpoints.feedQueueUrl = "https://api.pribelix.com/1.0/feed-queue";
        PribelixEndpoints.tagUrl = "https://tags.pribelix.com/api";
        PribelixEndpoints.tagTrackingUpdateUrl = "https://tags.pribelix.com/api/trackingUpdate";
        PribelixEndpoints.sessionStartUrl = "https://api.pribelix.com/0.8/session";
        PribelixEndpoints.sessionEndUrl = "https://api.pribelix.com/0.8/session/end";
        PribelixEndpoints.appEventUrl = "https://api.pribelix.com/0.8/register_app_event";
        PribelixEndpoints.trackingIdUrl = "https://api.pribelix.com/0.8/session/tracking_id";
        PribelixEndpoints.geoFenceUrl = "https://geodata.pribelix.com/v1/geo/session";

        PribelixEndpoints.contentServiceUrl = "https://content-webservice.pribelix.com";
        // Each rich inbox endpoint is this base plus a fixed path. For example,
        // richInboxCheckStateUrl becomes the base followed by "/check-state".
        String richInboxUrl = "https://rims.pribelix.com/rich-mail-center-api";
        PribelixEndpoints.richInboxCheckStateUrl = richInboxUrl + "/check-state";
        PribelixEndpoints.richInboxGetMessageUrl = richInboxUrl + "/get-notification";
        PribelixEndpoints.richInboxMarkDeleteUrl = richInboxUrl + "/mark-deleted";
        PribelixEndpoints.richInboxMarkReadUrl = richInboxUrl + "/mark-read";
    }

    private void configureStagingEndpoints() {
        // The staging hosts use plain http, while the production values above use https.
        PribelixEndpoints.pushUrl = "http://fwd.ws.stageotherlevels.com/v1/device";
        PribelixEndpoints.mdnABTestingUrl = "http://fwd.mdn.stageotherlevels.com/message/analytics";
        PribelixEndpoints.feedUrl = "http://fwd.feed.stageotherlevels.com/1.0/feed";
        PribelixEndpoints.feedQueueUrl = "http://fwd.feed.stageotherlevels.com/1.0/feed-queue";
        PribelixEndpoints.tagUrl = "http://fwd.tags.stageotherlevels.com/api";
        PribelixEndpoints.tagTrackingUpdateUrl = "http://fwd.tags.stageotherlevels.com/api/trackingUpdate";
        PribelixEndpoints.sessionStartUrl = "http://fwd.api2.stageotherlevels.com/0.8/session";
        PribelixEndpoints.sessionEndUrl = "http://fwd.api2.stageotherlevels.com/0.8/session/end";
        PribelixEndpoints.appEventUrl = "http://fwd.api2.stageotherlevels.com/0.8/register_app_event";
        PribelixEndpoints.trackingIdUrl = "http://fwd.api2.stageotherlevels.com/0.8/session/tracking_id";

        PribelixEndpoints.contentServiceUrl = "http://fwd.mobile.stageotherlevels.com";
        // Same derivation as in production: one base, four suffixed endpoints.
        String richInboxUrl = "http://fwd.rich-read-webservice.stageotherlevels.com/rich-mail-center-api";
        PribelixEndpoints.richInboxCheckStateUrl = richInboxUrl + "/check-state";
        PribelixEndpoints.richInboxGetMessageUrl = richInboxUrl + "/get-notification";
        PribelixEndpoints.richInboxMarkDeleteUrl = richInboxUrl + "/mark-deleted";
        PribelixEndpoints.richInboxMarkReadUrl = richInboxUrl + "/mark-read";
    }

    /**
     * Logs some useful info about the device.
     */
    private void logDeviceInfo() {
        // Output goes through Logger.d under TAG, once per construction, including the rebuild in
        // getInstance().
        Logger.d(TAG, "OlAndroidLibrary: ----------- Device Info -------------");
        Logger.d(TAG, "OlAndroidLibrary: Device Board:" + Build.BOARD);
        Logger.d(TAG, "OlAndroidLibrary: Device Bootloader:" + Build.BOOTLOADER);
        Logger.d(TAG, "OlAndroidLibrary: Device Brand:" + Build.BRAND);
        Logger.d(TAG, "OlAndroidLibrary: Device CPU ABI:" + Build.CPU_ABI);
        Logger.d(TAG, "OlAndroidLibrary: Device Name:" + Build.DEVICE);
        Logger.d(TAG, "OlAndroidLibrary: Device Display:" + Build.DISPLAY);
        Logger.d(TAG, "OlAndroidLibrary: Device Fingerprint:" + Build.FINGERPRINT);
        Logger.d(TAG, "OlAndroidLibrary: Device Hardware:" + Build.HARDWARE);
        Logger.d(TAG, "OlAndroidLibrary: Device HOST:" + Build.HOST);
        Logger.d(TAG, "OlAndroidLibrary: Device Build ID:" + Build.ID);
        Logger.d(TAG, "OlAndroidLibrary: Device Manufacturer:" + Build.MANUFACTURER);
        Logger.d(TAG, "OlAndroidLibrary: Device Model:" + Build.MODEL);
        Logger.d(TAG, "OlAndroidLibrary: Device Product:" + Build.PRODUCT);
        Logger.d(TAG, "OlAndroidLibrary: Device Tags:" + Build.TAGS);
        Logger.d(TAG, "OlAndroidLibrary: Device Type:" + Build.TYPE);
        Logger.d(TAG, "OlAndroidLibrary: Device User:" + Build.USER);
        Logger.d(TAG, "OlAndroidLibrary: Device Code Name:" + Build.VERSION.CODENAME);
        Logger.d(TAG, "OlAndroidLibrary: Device Release:" + Build.VERSION.RELEASE);
        Logger.d(TAG, "OlAndroidLibrary: ----------- Device Info -------------");

    }


}
