/*
 * Decides what to do with each incoming location: it passes fresh, changed locations to
 * OlAndroidLibrary.geoLocationUpdate, asks GeoFenceLib for new geofence data when the device has
 * moved far enough or the last fetch is old, and compares the location with stored geofences to
 * record enter and exit transitions. A recorded transition starts location polling from the first
 * back-off step. It owns the GeoFenceLib and shares that object's LocationSettings and
 * PollLocation, so timestamps written there gate the requests made here. Static helpers schedule
 * and cancel a repeating wake-up alarm for a broadcast receiver.
 */
package com.pribelix.android.sdk.internal.location.geo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;

import com.google.android.gms.location.Geofence;
import com.pribelix.android.sdk.OlAndroidLibrary;
import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.network.PribelixEndpoints;
import com.pribelix.android.sdk.internal.network.PayloadBuilder;
import com.pribelix.android.sdk.internal.settings.Settings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Handles all incoming geo locations
 */
public class GeoLocationService {

    private Settings settings;
    private LocationSettings locationSettings;
    private GeofenceTransitionsState geofenceTransitionsState;
    private HttpClient httpClient;
    private GeoFenceLib geoFenceLib;
    private PollLocation pollLocation;

    /**
     * Location expiry of one minute.
     */
    public static final long LOCATION_EXPIRY_ONE_MINUTE = 1 * 60 * 1000; //1 minute

    /**
     * Constructor that assigns the library specific values that were determined in the OlAndroidLibrary call.  Basically the
     * lib values need to be pushed down through the individual objects.
     */
    public GeoLocationService(Settings settings, HttpClient httpClient) {

        // The GeoFenceLib must be built first because LocationSettings, PollLocation and the
        // transition state are taken from it; passing this lets it create LocationListeners that
        // report back to this service.
        this.httpClient = httpClient;
        this.settings = settings;
        geoFenceLib = new GeoFenceLib(this.settings, this.httpClient, this);
        locationSettings = geoFenceLib.getLocationSettings();
        pollLocation = geoFenceLib.getPollLocation();
        geofenceTransitionsState = locationSettings.getmGeofenceTransitionState();
    }

    public void geoLocationUpdate(Location currentLocation) {

        Logger.d("OLAL-Lib", "OlAndroidLibrary: Geo-Location Update");

        // Pass the current location details to the function which will construct the JSON payload.
        PayloadBuilder payloadBuilder = new PayloadBuilder(settings);

        // Construct our geo location update payload.
        JSONObject payload = payloadBuilder.constructGeoLocationUpdatePayloadObject(currentLocation, settings.getPhash(), locationSettings);

        // Attempt to make the http request with the newly constructed payload.
        try {
            // Posted without a response handler; only an exception thrown by the call is logged,
            // with no retry.
            httpClient.httpPost(PribelixEndpoints.feedUrl, payload);
        } catch (Exception e) {
            Logger.e("OLAL-Lib","OlAndroidLibrary: ###ERROR### - Exception generated while making HTTP call to Examplecorp.");
        }
    }

    public void registerLocationUpdates(boolean enableLocationUpdates) {
        // Both branches delegate to GeoFenceLib, which also stores the registered flag read by
        // restoreRegistrationIfRequired.
        if (enableLocationUpdates) {
            geoFenceLib.start();
        } else {
            geoFenceLib.stop();
        }
    }

    //region Scheduler

    public static PendingIntent createPendingIntent(Context context, Class<?> receiver) {
        // Request code 0 and FLAG_UPDATE_CURRENT give a matching PendingIntent for the same
        // receiver class on each call, which is how unregisterDelayedExecution cancels the alarm
        // set by delayExecution.
        Intent intent = new Intent(context, receiver);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void delayExecution(Context context, Class<?> alarmReceiver, long inMilliseconds) {
        PendingIntent pi = createPendingIntent(context, alarmReceiver);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // First fires after inMilliseconds and then every inMilliseconds of elapsed time, waking
        // the device; e.g. 60000 fires one minute from now and each minute after. Calling again
        // for the same receiver replaces the earlier alarm.
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + inMilliseconds, inMilliseconds, pi);
    }

    public static void unregisterDelayedExecution(Context context, Class<?> alarmReceiver) {
        PendingIntent pi = createPendingIntent(context, alarmReceiver);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // Cancels the PendingIntent itself and then the alarm registered with it.
        pi.cancel();
        am.cancel(pi);
    }
    //end region


    //region Geo locations handling
    /**
     * @param context   Context provided so we can provide access to preference settings.
     * @param location  Location object, holds all relevant location information.
     */
    public synchronized void receivedLocation(final Context context, final Location location) {

        // The method is synchronized so concurrent deliveries read and update the last evaluated
        // location one at a time. With no previous evaluation the location is used even if stale;
        // otherwise it must differ in latitude or longitude and be fresh.
        Location lastEvaluatedLocation = locationSettings.getLastEvaluation();

        Calendar versus = Calendar.getInstance();

        if (lastEvaluatedLocation == null || (
                (!locationsAreEqual(lastEvaluatedLocation, location))
                        && isFreshLocation(versus, location))) {

            // Stored before any request so the next call compares against this location.
            locationSettings.setLastEvaluation(location);

            OlAndroidLibrary.getInstance(context).geoLocationUpdate(location);

            if (!isGeofenceRequestInUse()) {
                // The stored request location is absent on the first request or after
                // GeoFenceLib.start removes it, which takes the else branch and posts at once.
                Location lastGeofenceRequestLocation = locationSettings.getGeofenceRequestLocation();

                if(lastGeofenceRequestLocation != null) {
                    float distanceTraveledFromFirstLocation = lastGeofenceRequestLocation.distanceTo(location);

                    // versus is shifted back only now, after isFreshLocation has used it as the
                    // current time. Example with significantDistanceMeters 500 and
                    // significantTimeSeconds 3600: a move of 200 m posts only if the last
                    // successful geofence fetch was over an hour ago, while a move of 600 m posts
                    // at once.
                    versus.add(Calendar.SECOND, (int)-locationSettings.significantTimeSeconds);
                    long expirationTime = versus.getTimeInMillis();
                    long lastGeofenceRequestSuccessTime = locationSettings
                            .getGeofenceRequestSuccessTime();

                    if (locationSettings.significantDistanceMeters <= distanceTraveledFromFirstLocation ||
                            lastGeofenceRequestSuccessTime <  expirationTime) {
                        logLocationEvent(String.format("Significant Change- Last geofence data request distance :%2.2f,  time :%d, location:", distanceTraveledFromFirstLocation,lastGeofenceRequestSuccessTime), location);
                        geoFenceLib.postGeoFeedQueue(location);
                    }
                } else {
                    logLocationEvent("First location", location);
                    geoFenceLib.postGeoFeedQueue(location);
                }
            }

            // Runs for every evaluated location, whether or not a feed queue request was posted.
            updateGeofencesStateWithLocation(location);
        }
    }

    private boolean locationsAreEqual(Location location, Location otherLocation){
        // Exact comparison of latitude and longitude only; altitude, accuracy and time are
        // ignored.
        return location.getLatitude() == otherLocation.getLatitude() && location.getLongitude() == otherLocation.getLongitude();
    }

    // Locations older than one minute are not used.
    boolean isFreshLocation(Calendar versus, Location location) {
        long locationTime = location.getTime();
        long comparisonTime = versus.getTimeInMillis();
        // Fresh while now is strictly before the fix time plus 60000 ms: a fix 59 s old passes,
        // one 60 s old does not. Both values are epoch milliseconds.
        return comparisonTime < (locationTime + LOCATION_EXPIRY_ONE_MINUTE);
    }

    /**
     * Determines if the geofenceRequest is timedout and a previous geofence request is still being used.
     * @return true if the geofenceRequest is in use and has not timed out.
     */
    private boolean isGeofenceRequestInUse() {
        // In use while the last attempt is at or after now minus the server wait; with a 30 s
        // wait, an attempt 10 s ago blocks a new post and one 40 s ago does not.
        boolean isGeofenceRequestInUse = true;

        Calendar requestTimeDuration = Calendar.getInstance();
        requestTimeDuration.add(Calendar.SECOND, (int)-locationSettings.timeToWaitForServerToPopulateGeofenceDataSeconds);
        long lastGeofenceRequestAttemptTime = locationSettings.getGeofenceRequestAttemptTime();

        if(lastGeofenceRequestAttemptTime < requestTimeDuration.getTimeInMillis()){
            isGeofenceRequestInUse = false;
        }
        return isGeofenceRequestInUse;
    }

    private void updateGeofencesStateWithLocation(Location location) {
        // Works from the stored geofences rather than monitoring events; the distance must be
        // strictly below the radius to count as inside, and accuracy is only logged.
        Map<String, SimpleGeofence> geofences = locationSettings.restoreGeofences();
        List<String> withinGeofences = new ArrayList<String>();
        List<String> outsideGeofences = new ArrayList<String>();
        for (SimpleGeofence simpleGeofence: geofences.values()) {
            float distance = location.distanceTo(simpleGeofence.toLocation());
            if (distance < simpleGeofence.getRadius()) {
                Logger.v("OLAL-Lib","Manually calculated location within geofence id: " + simpleGeofence.getId() +
                        " with accuracy: " + location.getAccuracy());
                withinGeofences.add(simpleGeofence.getId());
            } else {
                Logger.v("OLAL-Lib","Manually calculated location outside of geofence id: " + simpleGeofence.getId() +
                        " with accuracy: " + location.getAccuracy());
                outsideGeofences.add(simpleGeofence.getId());
            }
        }

        // The | does not short-circuit, so exit states are updated in this call even when an
        // entry transition is recorded.
        boolean doGetLocation = updateTransitionStates(withinGeofences, Geofence.GEOFENCE_TRANSITION_ENTER, geofences)
                | updateTransitionStates(outsideGeofences, Geofence.GEOFENCE_TRANSITION_EXIT, geofences);

        if (doGetLocation) {
            startPolling();
        }
    }

     public void startPolling() {
        // Resetting the back-off index makes a transition restart polling from index 0, unlike
        // poll(), which keeps the current index.
        locationSettings.setPollBackOffIndex(0);
        pollLocation.poll(new LocationListener(settings.getContext(), this, pollLocation));
    }
    //endregion

    public boolean updateTransitionStates(List<String> transitionedGeofenceIds, int transitionType,  Map<String, SimpleGeofence> geofences) {
        boolean isValidTransition = false;
        // Every id is checked with no early exit, so all qualifying transitions are recorded; the
        // result is true if at least one was.
        for (int index = 0; index < transitionedGeofenceIds.size(); index++) {
            String transitionedGeofenceId = transitionedGeofenceIds.get(index);
            if (geofenceTransitionsState.isPollWithTransition(transitionedGeofenceId, transitionType, geofences)) {

                String transitionToSet = GeofenceTransitionsState.transitionAsString(transitionType);
                Logger.d("OLAL-Lib", "Set New transition :" + transitionToSet + " for geofence: " + transitionedGeofenceId);
                geofenceTransitionsState.setTransition(transitionedGeofenceId, transitionType);
                isValidTransition = true;
            }
        }
        return isValidTransition;
    }

    public void poll() {
        pollLocation.poll(new LocationListener(settings.getContext(), this, pollLocation));
    }

    private void logLocationEvent(String message, Location location) {
        Logger.d("OLAL-Lib", message + ": " + location.getProvider() + ", " + location.getLatitude() + ", " + location.getLongitude());
    }

    public void restoreRegistrationIfRequired() {
        // The flag is set by GeoFenceLib.start and cleared by stop, so this re-runs start only
        // when updates were last enabled.
        if (locationSettings.isLocationUpdatesRegistered()) {
            geoFenceLib.start();
        }
    }

    public LocationSettings getLocationSettings(){
        return locationSettings;
    }
}
