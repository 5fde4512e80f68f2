package com.pribelix.android.sdk.internal.location.geo;

/**
 * Constants shared by the geofence classes.
 */
public class GeofenceUtils {
    /**
     * Joins geofence ids into one string, e.g. "home,work".
     */
    public static final String GEOFENCE_ID_DELIMITER = ",";
}
