/*
 * Stand-in for Google Play services' LocationClient (a device service, not rebuilt here). It
 * keeps, for the whole device, the location requests and geofences apps register, each with the
 * PendingIntent the device would fire; connect() reports connected later on the main looper. The
 * static helpers read the extras of the intent the device sends on a geofence transition.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LocationClient {
    public static final String EXTRA_TRANSITION = "gms.location.transition";
    public static final String EXTRA_GEOFENCE_IDS = "gms.location.geofence_ids";
    public static final String EXTRA_ERROR_CODE = "gms.location.error_code";

    public static final Map<PendingIntent, LocationRequest> locationRequests = new LinkedHashMap<>();
    public static final Map<String, Geofence> geofences = new LinkedHashMap<>();
    public static final Map<String, PendingIntent> geofenceIntents = new LinkedHashMap<>();

    public interface OnAddGeofencesResultListener {
        void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds);
    }

    private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
    private boolean connected, connecting;

    /**
     * The context and failure listener are ignored, and connecting always succeeds, so the failure
     * listener is never called.
     */
    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
            GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
        this.callbacks = callbacks;
    }

    public void connect() {
        if (connected || connecting) return;
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                connecting = false;
                connected = true;
                callbacks.onConnected(null);
            }
        });
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    /**
     * Only records the request in the static map; unlike the real client, this class never
     * delivers a location to the callback intent.
     */
    public void requestLocationUpdates(LocationRequest request, PendingIntent callbackIntent) {
        checkConnected();
        locationRequests.put(callbackIntent, request);
    }

    public void removeLocationUpdates(PendingIntent callbackIntent) {
        checkConnected();
        locationRequests.remove(callbackIntent);
    }

    /**
     * Reports success (status 0) synchronously, before returning, where the real client answers
     * later; the real per-app limit of 100 geofences is not enforced.
     */
    public void addGeofences(List<Geofence> fences, PendingIntent pendingIntent, OnAddGeofencesResultListener listener) {
        checkConnected();
        String[] ids = new String[fences.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = fences.get(i).getRequestId();
            geofences.put(ids[i], fences.get(i));
            geofenceIntents.put(ids[i], pendingIntent);
        }
        listener.onAddGeofencesResult(0, ids);
    }

    private void checkConnected() {
        if (!connected) throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
    }

    public static boolean hasError(Intent intent) {
        return intent.hasExtra(EXTRA_ERROR_CODE);
    }

    public static int getErrorCode(Intent intent) {
        return intent.getIntExtra(EXTRA_ERROR_CODE, -1);
    }

    public static int getGeofenceTransition(Intent intent) {
        return intent.getIntExtra(EXTRA_TRANSITION, -1);
    }

    public static List<Geofence> getTriggeringGeofences(Intent intent) {
        List<Geofence> triggering = new ArrayList<>();
        String[] ids = intent.getStringArrayExtra(EXTRA_GEOFENCE_IDS);
        if (ids == null) return null;
        for (String id : ids) {
            triggering.add(new Geofence.Builder().setRequestId(id).build());
        }
        return triggering;
    }
}
