package com.pribelix.android.sdk.internal.location.geo;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.location.geo.PollAlarmReceiver;

import java.util.List;

/**
 * Asks the GPS for single fixes, at most maxGpsRequestsPerDay a day, and schedules the next poll
 * with PollAlarmReceiver after the period the back-off list gives.
 */
public class PollLocation {
    private Context mContext;
    private LocationSettings mLocSettings;
    private LocationManager mLocationManager;

    public PollLocation(Context context, LocationSettings locSettings) {
        mContext = context;
        mLocSettings = locSettings;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * One fix when location updates start; no poll is scheduled.
     */
    void startupPoll(LocationListener listener) {
        requestFix(listener);
    }

    /**
     * One fix, then the next poll after the back-off period at the stored index; the index moves
     * on and stays at the list's last entry. Polling stops when updates are deregistered or the
     * day's maximum is passed.
     */
    void poll(LocationListener listener) {
        if (!mLocSettings.isLocationUpdatesRegistered() || !requestFix(listener)) {
            GeoLocationService.unregisterDelayedExecution(mContext, PollAlarmReceiver.class);
            return;
        }
        List<Long> backoff = mLocSettings.pollingBackoff;
        if (!backoff.isEmpty()) {
            int index = Math.max(0, Math.min(mLocSettings.getPollBackOffIndex(), backoff.size() - 1));
            mLocSettings.currentPollBackOffSeconds = backoff.get(index);
            mLocSettings.setPollBackOffIndex(index + 1);
        }
        Logger.d("OLAL-Lib", "Next location poll in " + mLocSettings.currentPollBackOffSeconds + " s");
        GeoLocationService.delayExecution(mContext, PollAlarmReceiver.class, mLocSettings.currentPollBackOffSeconds * 1000);
    }

    /**
     * Counts the request for today, also past the maximum so the geo update can report it.
     *
     * @return false when the day's maximum is passed and no fix was asked for.
     */
    private boolean requestFix(LocationListener listener) {
        int pollsToday = mLocSettings.getPollsToday() + 1;
        mLocSettings.setCurrentNumberOfPolls(pollsToday);
        if (pollsToday > mLocSettings.maxGpsRequestsPerDay) {
            Logger.d("OLAL-Lib", "Maximum of " + mLocSettings.maxGpsRequestsPerDay + " GPS requests a day reached.");
            return false;
        }
        try {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener, Looper.getMainLooper());
        } catch (SecurityException e) {
            Logger.e("OLAL-Lib", "No location permission for a GPS fix: " + e);
        }
        return true;
    }

    /**
     * Ends the request once the listener has its fix.
     */
    void fixReceived(LocationListener listener) {
        mLocationManager.removeUpdates(listener);
    }
}
