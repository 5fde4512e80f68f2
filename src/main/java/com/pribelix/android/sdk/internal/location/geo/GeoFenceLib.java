/*
 * Drives the geofence cycle: it posts the device location to a feed queue endpoint, waits for the
 * server to build geofence data, fetches that data and hands the returned regions to the geofence
 * requester for monitoring. postGeoFeedQueue records the attempt time and location in the shared
 * LocationSettings, posts through requestGeoFeedQueue, and on success schedules getGeoFences after
 * a configured delay. The random session token made while building the feed queue payload is kept
 * in mGuid and reused in the fetch URL, so a fetch belongs to the latest post. GeoLocationService
 * decides when to post and shares the LocationSettings and PollLocation created here.
 */
package com.pribelix.android.sdk.internal.location.geo;

import android.content.Context;
import android.location.Location;
import android.os.Handler;

import com.google.android.gms.location.Geofence;
import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.network.HttpResponseHandler;
import com.pribelix.android.sdk.internal.network.PribelixEndpoints;
import com.pribelix.android.sdk.internal.settings.Settings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoFenceLib {

    private Context context;
    private Settings settings;

    private HttpClient httpClient;
    private LocationSettings locationSettings;
    private PollLocation pollLocation;
    private SignificantLocation sigLocation;
    private GeofenceTransitionsState geofenceTransitionsState;
    private GeofenceRequester geofenceRequester;

    private GeoLocationService geoLocationService;
    private String mGuid;

    /**
     * Builds the collaborators around one LocationSettings instance after restoring its saved geo
     * data config; GeoLocationService later takes this same LocationSettings and PollLocation
     * through the getters, so both classes read and write shared state.
     */
    public GeoFenceLib(Settings settings, HttpClient defaultHttpClient, GeoLocationService geoLocationService) {
        this.settings = settings;
        this.context = settings.getContext();
        this.httpClient = defaultHttpClient;
        this.geoLocationService = geoLocationService;
        locationSettings = new LocationSettings(context);
        locationSettings.restoreGeoDataConfig();
        geofenceTransitionsState = locationSettings.getmGeofenceTransitionState();
        sigLocation = new SignificantLocation(context, locationSettings);
        geofenceRequester = new GeofenceRequester(context);
        pollLocation = new PollLocation(context, locationSettings);
    }

    public void start() {
        Logger.v("OLAL-Lib", "Clearing previous geofence data location and time to make a new geofence data request.");
        // Removing the stored request location and attempt time lets
        // GeoLocationService.receivedLocation treat the next fresh location as a first location
        // and post a new feed queue request instead of comparing it with an old one.
        locationSettings.removeGeofenceRequestLocationIfExists();
        locationSettings.clearGeofenceRequestAttemptTime();
        // This flag is what GeoLocationService.restoreRegistrationIfRequired checks before calling
        // start again.
        locationSettings.setIsLocationUpdatesRegistered(true);
        sigLocation.connectIfNotConnected();
        LocationListener locationListener = new LocationListener(context, geoLocationService, pollLocation);
        pollLocation.startupPoll(locationListener);
    }

    public void stop() {
        // Clearing the flag keeps restoreRegistrationIfRequired from restarting updates;
        // connectIfNotConnected is still called after the flag changes.
        locationSettings.setIsLocationUpdatesRegistered(false);
        sigLocation.connectIfNotConnected();
    }

    void postGeoFeedQueue(Location location) {
        // The attempt time and location are stored before the request is sent, so
        // GeoLocationService.isGeofenceRequestInUse blocks further posts for the wait period even
        // if this request fails; failures and errors below only log.
        locationSettings.setGeofenceRequestAttemptTime();
        locationSettings.setGeofenceRequestLocation(location);

        HttpResponseHandler handler = new HttpResponseHandler() {
            @Override
            public void onFailure(IOException e) {
                Logger.d("OLAL-Lib", "Bad response from geo feed queue, error: " + e + ", detail: " + e.getLocalizedMessage());
            }

            @Override
            public void onError(String responseData, int code) {
                Logger.d("OLAL-Lib", "Bad status code response from geo feed queue: " + code);
            }

            @Override
            public void onResponse(String responseData) {
                // A successful post starts the fetch with isRetry true, which allows one delayed
                // retry if that fetch fails.
                scheduleGeoFencesRequest(true);
            }
        };

        requestGeoFeedQueue(location, handler);
    }

    void scheduleGeoFencesRequest(boolean isRetry) {
        try {
            // new Handler() binds to the calling thread's Looper and throws if that thread has
            // none, which the catch below logs, and the fetch then never runs. The delay is the
            // server wait in seconds times 1000, e.g. 30 s gives 30000 ms.
            Handler handler = new Handler();
            long delay_ms = locationSettings.timeToWaitForServerToPopulateGeofenceDataSeconds * 1000L;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getGeoFences(isRetry);
                }
            }, delay_ms);
        } catch (Exception e) {
            Logger.e("OLAL-Lib","OlAndroidLibrary: Exception generated while scheduling the request for geo fences.");
        }
    }

    void getGeoFences(final boolean isRetry) {
        // The URL is geoFenceUrl/appKey/mGuid; mGuid is assigned only in
        // constructGeoFeedQueuePayloadObject, so a fetch relies on a feed queue payload having
        // been built first.
        String geofenceUrl = PribelixEndpoints.geoFenceUrl + "/";
        geofenceUrl += settings.getAppKey() + "/" + mGuid;
        Logger.v("OLAL-Lib", "New geofeed URL " + geofenceUrl);

        httpClient.httpGet(geofenceUrl, new HttpResponseHandler() {
            @Override
            public void onFailure(IOException e) {
                Logger.d("OLAL-Lib", "Bad response from geo fence request: " + e);
                // The first fetch passes true and reschedules with false, so a failing fetch is
                // tried at most twice per successful post.
                if (isRetry) {
                    scheduleGeoFencesRequest(false);
                }
            }

            @Override
            public void onError(String responseData, int code) {
                Logger.d("OLAL-Lib", "Bad json response from geo fence request: " + responseData);
                if (isRetry) {
                    scheduleGeoFencesRequest(false);
                }
            }

            @Override
            public void onResponse(String responseData) {
                Logger.d("OLAL-Lib", "Request Geofences success: " + responseData);
                try {
                    JSONObject response = new JSONObject(responseData);
                    // A missing geo_data_conf or geo_regions key throws JSONException, which skips
                    // the remaining steps, including recording the success time.
                    JSONObject geoDataConfig = response.getJSONObject("geo_data_conf");
                    locationSettings.assignGeoDataConfig(geoDataConfig);
                    locationSettings.saveGeoDataConfig(geoDataConfig);

                    sigLocation.connectIfNotConnected();

                    JSONArray geoRegions = response.getJSONArray("geo_regions");
                    Map<String, SimpleGeofence> simpleGeofences = null;
                    // With an empty region list nothing is added or saved here, and
                    // simpleGeofences stays null when passed to the transition cleanup.
                    if (geoRegions.length() > 0) {
                        simpleGeofences = locationSettings.getGeofencesFromJson(geoRegions);
                        addGeofencesForMonitoring(simpleGeofences);
                        locationSettings.saveGeoRegions(geoRegions);}
                    geofenceTransitionsState.clearTransitionsNotPresentForMonitoring(simpleGeofences);
                    // receivedLocation compares this success time with now minus
                    // significantTimeSeconds, so a failed fetch leaves a new post due once that
                    // period has passed since the last success.
                    locationSettings.setGeofenceRequestSuccessTime();

                } catch (JSONException je) {
                    Logger.d("OLAL-Lib", "Exception occured while parsing geo fence json data :" + je.toString());
                }
            }});
    }

    void addGeofencesForMonitoring(Map<String, SimpleGeofence> simpleGeofences) {
        // Only the map values are used and the keys are ignored; the caller passes a non-null map.
        List<Geofence> geofencesForMonitoring = new ArrayList<Geofence>(simpleGeofences.size());
        for (SimpleGeofence simpleGeofence: simpleGeofences.values()) {
            geofencesForMonitoring.add(simpleGeofence.toGeofence());
        }
        geofenceRequester.addGeofences(geofencesForMonitoring);
    }

    /**
     * Reads the tracking ids, app key, phash and platform from Settings; each call builds a new
     * payload and therefore replaces mGuid.
     */
    public void requestGeoFeedQueue(Location currentLocation, HttpResponseHandler responseHandler) {

        JSONObject payload;

        payload = constructGeoFeedQueuePayloadObject(currentLocation, settings.getTrackingId(),
                settings.getPreviousTrackingId(), settings.getAppKey(), settings.getPhash(), settings.getPlatform());

        Logger.d("OLAL-Lib", "Full Payload is: " + payload.toString());

        makeJSONAsyncHttpCall(PribelixEndpoints.feedQueueUrl, payload, responseHandler);
    }

    /**
     * Makes an asynchronous HTTP POST call to the specified Url with the given JSON payload.
     */
    private void makeJSONAsyncHttpCall(String strUrl, JSONObject bodyContent, HttpResponseHandler responseHandler) {
        // An exception thrown by httpPost is only logged here, so the caller gets no other signal
        // of it.
        try {
            httpClient.httpPost(strUrl, bodyContent, responseHandler);
        } catch (Exception e) {
            Logger.e("OLAL-Lib","OlAndroidLibrary: Exception Occurred During Async HTTP Call - ", e);
        }
    }

    public JSONObject constructGeoFeedQueuePayloadObject(Location location, String trackingId,
                            String prev_trackingID, String appKey, String pHash, String platform) {
        // Produces {payload:{acc, alt, lat, long, tracking_id, optional prev_tracking_id, phash,
        // platform}, geo_session_token, group_id}, with the app key sent as group_id. A
        // JSONException stops filling and the partly built object is still returned.
        JSONObject rootJson = new JSONObject();
        JSONObject payload;

        try {
            payload = new JSONObject();
            payload.put("acc", location.getAccuracy());
            payload.put("alt", location.getAltitude());
            payload.put("lat", location.getLatitude());
            payload.put("long", location.getLongitude());
            payload.put("tracking_id", trackingId);

            // Only add if a previous tracking id is set.
            if (!prev_trackingID.equals("")){ payload.put("prev_tracking_id", prev_trackingID); }
            payload.put("phash", pHash);
            payload.put("platform", platform);

            // Add the payload to the rootJson object.
            rootJson.put("payload", payload);

            // A UUID string has 36 characters with hyphens at indexes 8, 13, 18 and 23; keeping
            // the first 32 keeps all four hyphens and drops the last four hex digits, e.g. a token
            // ending -82d70d2ec09b ends -82d70d2e.
            mGuid = UUID.randomUUID().toString(); //ids of type 8a2afb66-cc38-4ff1-ac04-82d70d2ec09b
            mGuid = mGuid.substring(0,32); // truncated to 32 characters
            rootJson.put("geo_session_token",mGuid);
            rootJson.put("group_id", appKey);
        } catch (JSONException je) {
            Logger.d("OLAL-Lib", "Exception occured whilst building the geofeed queue json:" + je.toString());
        }

        return rootJson;
    }

    public LocationSettings getLocationSettings(){
        return locationSettings;
    }

    public PollLocation getPollLocation(){
        return pollLocation;
    }
}
