/*
 * Hands a location carried in a broadcast's extras to the geo location service's receivedLocation.
 * It follows the same path as SignificantDistanceReceiver; only its log text differs.
 */
package com.pribelix.android.sdk.location.geo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.pribelix.android.sdk.internal.location.geo.GeoLocationService;
import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.settings.Settings;

public class SignificantTimeReceiver extends BroadcastReceiver {
    String TAG = getClass().getName();

    @Override
    public void onReceive(Context context, Intent intent) {

        Logger.v(TAG, ": onLocationChanged (Google GMS Location)");

        try {

            Bundle extras = intent.getExtras();
            Logger.v(TAG, "Bundle : "  + extras.keySet().toString());

            // Cast from the extra under this key. Missing extras or a missing location make the
            // log lines throw, so a warning is logged and no location is passed on.
            Location location = (Location)extras.get("com.google.android.location.LOCATION");
            Logger.v(TAG, "Location : " + location.toString());

            GeoLocationService geoLocationService = new GeoLocationService(Settings.getInstance(context), HttpClient.getInstance(context));
            geoLocationService.receivedLocation(context, location);
        } catch (Exception e) {
            Logger.w(TAG,  "Exception caught in the significant location time listener: " + e);
        }
    }
}
