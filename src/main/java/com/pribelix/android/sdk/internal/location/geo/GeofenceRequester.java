/*
 * Registers geofences with the Play services location client, connecting it first when needed.
 * addGeofences keeps the list in mPendingGeofences, then either requests at once or calls
 * connect(), after which onConnected makes the request from that same field. Each request sends
 * transitions through a PendingIntent aimed at GeofenceTransitionReceiver. Connection changes,
 * failures and add results are only logged here.
 */
package com.pribelix.android.sdk.internal.location.geo;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.location.geo.GeofenceTransitionReceiver;

import java.util.List;

/**
 * Registers geofences with the location client once it is connected. Transitions are sent to
 * GeofenceTransitionReceiver.
 */
public class GeofenceRequester implements GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener, LocationClient.OnAddGeofencesResultListener {
    final String TAG = this.getClass().getName();
    private Context mContext;
    private LocationClient mLocationClient;
    private List<Geofence> mPendingGeofences;

    public GeofenceRequester(Context context) {
        mContext = context;
        // The requester registers itself as both the connection callback and the failure listener,
        // so onConnected and onConnectionFailed below are what connect() leads to.
        mLocationClient = new LocationClient(context, this, this);
    }

    /**
     * Adds the geofences now when connected, else once onConnected is called.
     */
    public void addGeofences(List<Geofence> geofences) {
        // Each call overwrites the pending list, so two calls before onConnected add only the
        // second list.
        mPendingGeofences = geofences;
        if (mLocationClient.isConnected()) {
            requestGeofences();
        } else {
            mLocationClient.connect();
        }
    }

    private void requestGeofences() {
        PendingIntent transitionIntent = GeoLocationService.createPendingIntent(mContext, GeofenceTransitionReceiver.class);
        mLocationClient.addGeofences(mPendingGeofences, transitionIntent, this);
    }

    @Override
    public void onConnected(Bundle bundle) {
        Logger.d(TAG, ": onConnected (Google GMS Location)");
        // Runs on every connection, so a reconnect adds the stored list again.
        requestGeofences();
    }

    @Override
    public void onDisconnected() {
        Logger.d(TAG, ": onDisconnected (Google GMS Location)");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Logger.d(TAG, ": onConnectionFailed (Google GMS Location)");
    }

    @Override
    public void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds) {
        Logger.d(TAG, "Add geofences result: " + statusCode + " for " + geofenceRequestIds.length + " geofences");
    }
}
