/*
 * Handles any broadcast it is registered for by building a geo location service from the shared
 * settings and HTTP client of the given context. It then asks that service to restore its
 * registrations if required. The received extras are only logged.
 */
package com.pribelix.android.sdk.location.geo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pribelix.android.sdk.internal.location.geo.GeoLocationService;
import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.settings.Settings;

public class BootReceiver extends BroadcastReceiver {
    final String TAG = getClass().getName();

    Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d(TAG, "Entered onReceive: " + intent.getExtras());

        // Stored before the call because reregisterSignificantLocationAndGeofences takes the
        // context from this field, not from a parameter.
        this.context = context;

        reregisterSignificantLocationAndGeofences();
    }

    /**
     * Restores the location and geofence registrations if required.
     */
    void reregisterSignificantLocationAndGeofences() {
        HttpClient httpClient = HttpClient.getInstance(context);
        Settings settings = Settings.getInstance(context);

        GeoLocationService geoLocationService =  new GeoLocationService(settings, httpClient);
        geoLocationService.restoreRegistrationIfRequired();
    }
}
