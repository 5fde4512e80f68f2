package com.pribelix.android.sdk.internal.location.geo;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.location.Geofence;

import java.util.Map;

/**
 * Keeps the last transition of each geofence and when it was set, in the private preferences
 * file OL_Geofence_Transitions. A geofence with no stored transition counts as exited.
 */
public class GeofenceTransitionsState {
    private static final String TRANSITIONS_FILE = "OL_Geofence_Transitions";
    private static final String TIME_SUFFIX = "#time";

    /**
     * Seconds after a geofence's last transition during which a new one is ignored.
     */
    public int transitionIgnorePeriod = 60;

    private SharedPreferences mPrefs;

    public GeofenceTransitionsState(Context context) {
        mPrefs = context.getSharedPreferences(TRANSITIONS_FILE, Context.MODE_PRIVATE);
    }

    public static String transitionAsString(int transitionType) {
        switch (transitionType) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                return "Enter";
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                return "Exit";
            default:
                return "Unknown transition " + transitionType;
        }
    }

    /**
     * A transition starts polling when its geofence is monitored and active, it changes the
     * geofence's stored transition, and the ignore period since the last change has passed.
     */
    public boolean isPollWithTransition(String geofenceId, int transitionType, Map<String, SimpleGeofence> geofences) {
        SimpleGeofence geofence = geofences.get(geofenceId);
        if (geofence == null || !geofence.isActive()) {
            return false;
        }
        long sinceLastChange = System.currentTimeMillis() - mPrefs.getLong(geofenceId + TIME_SUFFIX, 0L);
        return mPrefs.getInt(geofenceId, Geofence.GEOFENCE_TRANSITION_EXIT) != transitionType
                && sinceLastChange >= transitionIgnorePeriod * 1000L;
    }

    public void setTransition(String geofenceId, int transitionType) {
        mPrefs.edit()
                .putInt(geofenceId, transitionType)
                .putLong(geofenceId + TIME_SUFFIX, System.currentTimeMillis())
                .apply();
    }

    /**
     * Forgets the transitions of geofences no longer monitored. With null, nothing new is
     * monitored and every transition stays.
     */
    public void clearTransitionsNotPresentForMonitoring(Map<String, SimpleGeofence> geofences) {
        if (geofences == null) {
            return;
        }
        SharedPreferences.Editor editor = mPrefs.edit();
        for (String key : mPrefs.getAll().keySet()) {
            if (!geofences.containsKey(key.replace(TIME_SUFFIX, ""))) {
                editor.remove(key);
            }
        }
        editor.apply();
    }
}
