package com.pribelix.android.sdk.internal.location.geo;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

/**
 * Takes the one fix a poll asks for and hands it to GeoLocationService.receivedLocation.
 */
public class LocationListener implements android.location.LocationListener {
    private Context mContext;
    private GeoLocationService mGeoLocationService;
    private PollLocation mPollLocation;

    public LocationListener(Context context, GeoLocationService geoLocationService, PollLocation pollLocation) {
        mContext = context;
        mGeoLocationService = geoLocationService;
        mPollLocation = pollLocation;
    }

    @Override
    public void onLocationChanged(Location location) {
        mPollLocation.fixReceived(this);
        mGeoLocationService.receivedLocation(mContext, location);
    }

    // Abstract before API 30, so they are kept for older devices.
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
