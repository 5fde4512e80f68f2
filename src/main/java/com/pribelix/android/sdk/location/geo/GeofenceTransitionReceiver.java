/*
 * Turns a geofence transition broadcast from the Play services location client into a state update
 * on the geo location service. An intent carrying an error only has its code logged. For an enter
 * or exit transition, the request ids of the triggering geofences are collected and recorded
 * through updateTransitionStates, together with the restore-geofences flag from the location
 * settings, and polling may start. Any other transition is logged as invalid. Any Exception along
 * the way is caught and logged, so none leaves onReceive.
 */
package com.pribelix.android.sdk.location.geo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.pribelix.android.sdk.internal.location.geo.GeoLocationService;
import com.pribelix.android.sdk.internal.location.geo.GeofenceTransitionsState;
import com.pribelix.android.sdk.internal.location.geo.GeofenceUtils;
import com.pribelix.android.sdk.internal.location.geo.LocationSettings;
import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.settings.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GeofenceTransitionReceiver extends BroadcastReceiver {
    final String TAG = getClass().getName();

    /**
     * Set on each broadcast before use; the receiver keeps no other state between broadcasts.
     */
    Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;

        Logger.d(getClass().getName(), "geofence transition handler called.");
        try {
            if (LocationClient.hasError(intent)) {
                int errorCode = LocationClient.getErrorCode(intent);
                Logger.e("Geofence Detection", "Error occurred in transition listener, code:" + errorCode);
            } else {
                int transition = LocationClient.getGeofenceTransition(intent);

                if ((transition == Geofence.GEOFENCE_TRANSITION_ENTER) || (transition == Geofence.GEOFENCE_TRANSITION_EXIT)) {
                    List<Geofence> triggerList = LocationClient.getTriggeringGeofences(intent);

                    // One slot per triggering geofence, filled in list order with its request id;
                    // an empty trigger list gives an empty array.
                    String[] geofenceArray = new String[triggerList.size()];

                    for (int i=0; i < triggerList.size(); i++) {
                        Geofence geo = triggerList.get(i);

                        geofenceArray[i] = geo.getRequestId();
                    }

                    GeoLocationService geoLocationService = new GeoLocationService(Settings.getInstance(mContext), HttpClient.getInstance(mContext));
                    LocationSettings locSettings = geoLocationService.getLocationSettings();

                    // Joined with the geofence id delimiter only for the log line below.
                    String ids = TextUtils.join(GeofenceUtils.GEOFENCE_ID_DELIMITER, geofenceArray);

                    String transitionType = GeofenceTransitionsState.transitionAsString(transition);
                    Logger.d(TAG, "Geo transition: " + transitionType + ", with ids: " + ids);

                    // Arrays.asList gives a fixed-size view over the array; the ArrayList copy is
                    // an independent, resizable list handed to the service.
                    List<String> geoList = new ArrayList<String>(Arrays.asList(geofenceArray));

                    // The returned flag alone decides whether polling starts below.
                    boolean poll = geoLocationService.updateTransitionStates(geoList, transition, locSettings.restoreGeofences());

                    if ( poll) {
                        geoLocationService.startPolling();
                    }

                } else {
                    Logger.e("Geofence Detection", "An invalid transition occured:" + transition);
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "Exception caught in the geofence transition listener: " + e);
        }
    }
}
