/*
 * Runs one location poll through the geo location service each time its broadcast fires. The
 * service is built from the shared settings and HTTP client of the given context. Any exception is
 * caught and logged rather than thrown from onReceive.
 */
package com.pribelix.android.sdk.location.geo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pribelix.android.sdk.internal.location.geo.GeoLocationService;
import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.settings.Settings;

public class PollAlarmReceiver extends BroadcastReceiver {
    final String TAG = getClass().getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.v(TAG, ": Scheduled poll fired.");

        try {

            // The extras are only logged. Without extras, extras.keySet() throws, the exception is
            // logged, and poll is not run.
            Bundle extras = intent.getExtras();
            Logger.v(TAG, "Bundle : "  + extras.keySet().toString());

            // The receiver keeps no fields, so each broadcast builds its own service.
            GeoLocationService geoLocationService = new GeoLocationService(Settings.getInstance(context), HttpClient.getInstance(context));
            geoLocationService.poll();
        } catch (Exception e) {
            Logger.e(TAG,  "Exception caught in the gps location poll broadcast receiver" + e);
        }
    }
}
