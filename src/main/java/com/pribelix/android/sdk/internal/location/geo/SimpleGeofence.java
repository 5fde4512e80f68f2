package com.pribelix.android.sdk.internal.location.geo;

import android.location.Location;

import com.google.android.gms.location.Geofence;

/**
 * One geo region: a circle that is monitored from its start time for its expiration duration
 * (Geofence.NEVER_EXPIRE, -1, when it has no end).
 */
public class SimpleGeofence {
    private final String id;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final long startTime;
    private final long expirationDuration;
    private final int transitionType;

    public SimpleGeofence(String id, double latitude, double longitude, float radius, long startTime,
                          long expirationDuration, int transitionType) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.startTime = startTime;
        this.expirationDuration = expirationDuration;
        this.transitionType = transitionType;
    }

    public String getId() {
        return id;
    }

    public float getRadius() {
        return radius;
    }

    /**
     * Active once its start time has come and while its expiration duration, measured from when
     * it was read, has not run out.
     */
    boolean isActive() {
        return startTime <= System.currentTimeMillis()
                && (expirationDuration == Geofence.NEVER_EXPIRE || expirationDuration > 0);
    }

    public Location toLocation() {
        Location location = new Location("geofence");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    public Geofence toGeofence() {
        return new Geofence.Builder()
                .setRequestId(id)
                .setTransitionTypes(transitionType)
                .setCircularRegion(latitude, longitude, radius)
                .setExpirationDuration(expirationDuration)
                .build();
    }
}
