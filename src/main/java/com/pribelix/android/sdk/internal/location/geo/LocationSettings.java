/*
 * Persists location-tracking state in a private SharedPreferences file and holds the tunable
 * thresholds for geofencing and polling. Server config JSON is applied to the public fields by
 * assignGeoDataConfig. It is also saved as raw text by saveGeoDataConfig, so restoreGeoDataConfig
 * can apply it again later. Geo regions are likewise saved as a JSON string and turned back into
 * SimpleGeofence objects keyed by id. Each stored location is three keys under a name prefix:
 * latitude and longitude as raw double bits, plus the provider string, whose presence marks the
 * location as stored. All writes go through apply, so they reach disk asynchronously.
 */
package com.pribelix.android.sdk.internal.location.geo;

import static java.util.concurrent.TimeUnit.MINUTES;
import static java.util.concurrent.TimeUnit.SECONDS;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.pribelix.android.sdk.internal.log.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationSettings {
	private static final String LOCATION_DATA_FILE = "OL_Location_Data";
	private static final String LocationUpdatesRegisteredKey = "LocationUpdatesRegisteredKey";
	
	final String CurrentPollNumberKey = "CurrentPollNumberKey";
	final String ScheduledPollTimeKey = "ScheduledPollTimeKey";
	final String PollBackOffIndexKey = "PollBackOffIndexKey";
	final String LastEvaluationKey = "LastEvaluationKey";
	final String GeoFenceRequestLocation = "GeoFenceRequest";
	final String GeofenceRequestSuccessTime = "GeofenceRequestSuccessTime";
	final String GeofenceRequestAttemptTime = "GeofenceRequestAttemptTime";
	
	//Location starts
	final String LocationProvider = "LocationProvider";
	/**
	 * These suffixes, like LocationProvider above, are appended to a location name such as
	 * LastEvaluationKey to form that location's three preference keys.
	 */
	final String LocationLat = "LocLat";
	final String LocationLong = "LocLong";
	
	final String GeoRegionsKey = "GeoRegionsKey";
	
	final String GeoDataKey = "GeoDataKey";
	/**
	 * These are defaults used until assignGeoDataConfig overwrites them: 1000 m, 24*60*60 = 86400
	 * s, and 60 s for the geofence wait.
	 */
	public long significantDistanceMeters = 1000;
	public long significantTimeSeconds = 24*60*60;
	public long timeToWaitForServerToPopulateGeofenceDataSeconds = SECONDS.convert(1, MINUTES);
	public long currentPollBackOffSeconds = SECONDS.convert(1, MINUTES);
	public int maxGpsRequestsPerDay = 2000;
	/**
	 * Empty until a config is assigned, and replaced by a new list on each assignGeoDataConfig
	 * call.
	 */
	public List<Long> pollingBackoff = new ArrayList<>();
	private GeofenceTransitionsState mGeofenceTransitionState;
	
	public SharedPreferences mLocPrefs;
	
	boolean isLocationUpdatesRegistered() {
		return mLocPrefs.getBoolean(LocationUpdatesRegisteredKey, false);
	}
	
	void setIsLocationUpdatesRegistered(boolean isRegistered) {
		SharedPreferences.Editor locEditor = mLocPrefs.edit();
		locEditor.putBoolean(LocationUpdatesRegisteredKey, isRegistered);
		locEditor.apply();
	}
	
	public LocationSettings(Context context) {
		mLocPrefs = context.getSharedPreferences(LOCATION_DATA_FILE, Context.MODE_PRIVATE);
		mGeofenceTransitionState = new GeofenceTransitionsState(context);
		
	}

	/**
	 * Returns the stored poll count only when the stored day of year equals today. On the first
	 * run or a new day it stores today, resets the stored count and returns 0.
	 */
	public int getPollsToday() {
		Calendar cal = Calendar.getInstance();
		int currentDay =  cal.get(Calendar.DAY_OF_YEAR);
		Logger.v("OLAL-Lib", "Current poll day:" + currentDay);
		int pollingDay = getDayOfPolling();
		int currentNumberOfPolls = 0;
		
		// Integer.MAX_VALUE is the default from getDayOfPolling and means no day has been stored
		// yet. Only the day of year from the device's default zone is compared.
		if((Integer.MAX_VALUE == pollingDay) || (currentDay != pollingDay)) {
			setDayOfPolling(currentDay);
			setCurrentNumberOfPolls(0);
		}
		else {
			currentNumberOfPolls = getCurrentNumberOfPolls();
		}
		return currentNumberOfPolls;
	}

	void setCurrentNumberOfPolls(int numberOfPolls) {
		SharedPreferences.Editor locEditor = mLocPrefs.edit();
		locEditor.putInt(CurrentPollNumberKey, numberOfPolls);
		locEditor.apply();
	}
	
	int getCurrentNumberOfPolls() {
		return mLocPrefs.getInt(CurrentPollNumberKey, 0);
	}

	/**
	 * The day of year is stored under ScheduledPollTimeKey.
	 */
	void setDayOfPolling(int dayOfYear) {
		SharedPreferences.Editor locEditor = mLocPrefs.edit();
		locEditor.putInt(ScheduledPollTimeKey, dayOfYear);
		locEditor.apply();
	}
	
	int getDayOfPolling() {
		return mLocPrefs.getInt(ScheduledPollTimeKey, Integer.MAX_VALUE);
	}
	
	/**
	 * Fields are assigned in order, and a missing or mistyped key throws JSONException, which the
	 * catch only logs. Values set before the failing key keep their new values and later ones keep
	 * their old ones. If only the backoff array is missing, pollingBackoff is left as the new
	 * empty list, because it is replaced before the array is read.
	 */
	public void assignGeoDataConfig(JSONObject geoDataConfig) {
		try {
			timeToWaitForServerToPopulateGeofenceDataSeconds = geoDataConfig.getInt("geodata_async_timeperiod_s");
			
			significantTimeSeconds = geoDataConfig.getLong("significant_timeperiod_s");
			significantDistanceMeters = geoDataConfig.getLong("significant_distance_m");
			maxGpsRequestsPerDay = geoDataConfig.getInt("max_gps_requests_per_day");
			// This writes into the GeofenceTransitionsState shared through
			// getmGeofenceTransitionState.
			mGeofenceTransitionState.transitionIgnorePeriod = geoDataConfig.getInt("polling_geostatechangeignore_timeperiod_s");
			pollingBackoff = new ArrayList<Long>();
			JSONArray polling = geoDataConfig.getJSONArray("polling_backoff_timeperiods_list");
			for(int i=0; i<polling.length();i++)
				pollingBackoff.add(polling.getLong(i));
		} catch(Exception e) {
			Logger.e("OLAL-Lib", "Exception parsing geo region config json:" + e.toString());
		}
	}
	
	public void setPollBackOffIndex(int index) {
		SharedPreferences.Editor locEditor = mLocPrefs.edit();
		locEditor.putInt(PollBackOffIndexKey, index);
		locEditor.apply();
	}
	
	/**
	 * Integer.MAX_VALUE is returned when no index has been stored yet.
	 */
	public int getPollBackOffIndex() {
		return mLocPrefs.getInt(PollBackOffIndexKey, Integer.MAX_VALUE);
	}
	
	public void setLastEvaluation(Location location) {
		setLocation(LastEvaluationKey, location);
	}
	
	public Location getLastEvaluation() {
		return getLocation(LastEvaluationKey);
	}
	
	void setGeofenceRequestLocation(Location location) {
		setLocation(GeoFenceRequestLocation, location);
	}
	
	Location getGeofenceRequestLocation() {
		return getLocation(GeoFenceRequestLocation);
	}
	
	/**
	 * Stores wall-clock milliseconds since the epoch; the getter returns 0 when nothing is stored.
	 */
	void setGeofenceRequestSuccessTime() {
		SharedPreferences.Editor locEditor = mLocPrefs.edit();
		locEditor.putLong(GeofenceRequestSuccessTime, System.currentTimeMillis());
		locEditor.apply();
	}
	
	long getGeofenceRequestSuccessTime() {
		return mLocPrefs.getLong(GeofenceRequestSuccessTime, 0L);
	}
	
	void setGeofenceRequestAttemptTime() {
		SharedPreferences.Editor locEditor = mLocPrefs.edit();
		locEditor.putLong(GeofenceRequestAttemptTime, System.currentTimeMillis());
		locEditor.apply();
	}
	
	long getGeofenceRequestAttemptTime() {
		return mLocPrefs.getLong(GeofenceRequestAttemptTime, 0L);
	}
	
	/**
	 * Removing the key makes getGeofenceRequestAttemptTime return 0 again.
	 */
	void clearGeofenceRequestAttemptTime() {
		SharedPreferences.Editor locEditor = mLocPrefs.edit();
		locEditor.remove(GeofenceRequestAttemptTime);
		locEditor.apply();
	}
	
	void removeGeofenceRequestLocationIfExists() {
		removeLocationIfExists(GeoFenceRequestLocation);
	}
	
	/**
	 * Keys are removed only when the provider key exists, since that key is the marker for a
	 * stored location.
	 */
	void removeLocationIfExists(String name) {
		String locationProvider = mLocPrefs.getString(name + LocationProvider, null);
		SharedPreferences.Editor locEditor;
		if (locationProvider != null){
			locEditor = mLocPrefs.edit();
			locEditor.remove(name + LocationLat);
			locEditor.remove(name + LocationLong);
			locEditor.remove(name + LocationProvider);
			locEditor.apply();
		}
	}
	
	/**
	 * Returns null unless the provider key exists. Only provider, latitude and longitude are
	 * restored; every other Location field keeps its freshly constructed value.
	 */
	Location getLocation(String name) {
		Location location = null;
		String locationProvider = mLocPrefs.getString(name + LocationProvider, null);
		if (locationProvider != null){
			location = new Location(locationProvider);
			location.setLongitude(Double.longBitsToDouble(mLocPrefs.getLong(name + LocationLong, Long.MAX_VALUE)));
	        location.setLatitude(Double.longBitsToDouble(mLocPrefs.getLong(name + LocationLat, Long.MAX_VALUE)));
		}
		return location;
	}
	
	/**
	 * SharedPreferences has no double type, so each coordinate is stored as its exact 64-bit
	 * pattern, and getLocation restores it without loss.
	 */
	void setLocation(String name, Location location) {
		SharedPreferences.Editor locEditor = mLocPrefs.edit();
		locEditor.putLong(name + LocationLat, Double.doubleToLongBits(location.getLatitude()));
		locEditor.putLong(name + LocationLong, Double.doubleToLongBits(location.getLongitude()));
		locEditor.putString(name + LocationProvider, location.getProvider());
		locEditor.apply();
	}
	
	public void saveGeoRegions(JSONArray geoRegions) {
		SharedPreferences.Editor configEditor = mLocPrefs.edit();
		configEditor.putString(GeoRegionsKey, geoRegions.toString());
		configEditor.apply();
	}
	
	/**
	 * Returns an empty map when no regions are stored or the stored text is not a valid JSON
	 * array.
	 */
	public Map<String,SimpleGeofence> restoreGeofences() {
		String geoRegionsData = mLocPrefs.getString(GeoRegionsKey, null);
		JSONArray geoRegions = null;
		if(geoRegionsData != null)  {
			try {
				geoRegions = new JSONArray(geoRegionsData);
			}
			catch (JSONException e)  {
				Logger.d("OLAL-Lib", "Error restoring geo Regions json:" + e.toString());
			}
		}
		
		Map<String,SimpleGeofence> simpleGeofences;
		if(geoRegions != null)
			simpleGeofences = getGeofencesFromJson(geoRegions);
		else
			simpleGeofences = new HashMap<>();
			
		return simpleGeofences;
	}
	
	/**
	 * Each array element is parsed on its own, and an element missing name, latitude, longitude or
	 * radius is logged and skipped. An element with the same getId() as an earlier one replaces it
	 * in the map.
	 */
	Map<String,SimpleGeofence> getGeofencesFromJson(JSONArray geoRegions) {
		
		Map<String,SimpleGeofence> simpleGeofences = new HashMap<>();
		for(int i=0; i<geoRegions.length(); i++) {
			SimpleGeofence simpleGeofence = null;
			try {
				JSONObject geoRegion = geoRegions.getJSONObject(i);
				long startTime = 0L;
				if(!geoRegion.isNull("start_time") ) {
					// The value is an hour of day in UTC; the date, minute and second keep their
					// current values. For example, start_time 9 read at 14:30:15 UTC gives today
					// at 09:30:15 UTC.
					int utcHour = geoRegion.getInt("start_time");
					Calendar startTimeCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
					startTimeCal.set(Calendar.HOUR_OF_DAY, utcHour);
					// The time is computed while the calendar is still in UTC. Without this, the
					// fields set above would be read in the device's zone after setTimeZone.
					startTimeCal.getTimeInMillis();
					startTimeCal.setTimeZone(TimeZone.getDefault());
					startTime = startTimeCal.getTimeInMillis();
				}
                // Stays -1 when end_time is null.
                long expirationDuration = -1;
				if(!geoRegion.isNull("end_time") ) {
					int utcHour = geoRegion.getInt("end_time");
					Calendar endTimeCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
					endTimeCalendar.set(Calendar.HOUR_OF_DAY, utcHour);
					// Computed in UTC before the zone changes, as for start_time.
					endTimeCalendar.getTimeInMillis();
					endTimeCalendar.setTimeZone(TimeZone.getDefault());
					// An end earlier than the start is moved to the next day: start 9 and end 2
					// give tomorrow at 02:xx UTC. With no start_time, startTime is 0 and no shift
					// happens.
					if(endTimeCalendar.getTimeInMillis() < startTime)
						endTimeCalendar.add(Calendar.HOUR, 24);
					// The result can be negative. For example, end_time 3 with no start_time, read
					// at 14:00 UTC, gives an end of 03:xx today, which is already past.
					expirationDuration = endTimeCalendar.getTimeInMillis() - System.currentTimeMillis();
				}
				simpleGeofence = new SimpleGeofence(geoRegion.getString("name"), geoRegion.getDouble("latitude"), geoRegion.getDouble("longitude"), (float)geoRegion.getDouble("radius"), startTime,
							expirationDuration, Geofence.GEOFENCE_TRANSITION_ENTER|Geofence.GEOFENCE_TRANSITION_EXIT);
			} catch (JSONException e) {
				Logger.d("OLAL-Lib", "Error creating geo fences from geo regions json:" + e.toString());
			}
			if(simpleGeofence != null)
				simpleGeofences.put(simpleGeofence.getId(), simpleGeofence);
		}
		return simpleGeofences;
	}
	
	/**
	 * The backoff index is set from the pollingBackoff list already in memory, not from
	 * geoDataConfig, so it matches this config only after assignGeoDataConfig has run. An empty
	 * list gives -1.
	 */
	public void saveGeoDataConfig(JSONObject geoDataConfig) {
		SharedPreferences.Editor configEditor = mLocPrefs.edit();
		configEditor.putString(GeoDataKey, geoDataConfig.toString());
		configEditor.apply();
		setPollBackOffIndex(pollingBackoff.size()-1);
	}
	
	/**
	 * Does nothing when no config is stored or the stored text is invalid, and leaves the stored
	 * backoff index unchanged.
	 */
	void restoreGeoDataConfig() {
		String geoConfigData = mLocPrefs.getString(GeoDataKey, null);
		JSONObject geoConfig = null;
		if(geoConfigData != null)  {
			try {
				geoConfig = new JSONObject(geoConfigData);
			}
			catch (JSONException e)  {
				Logger.d("OLAL-Lib", "Error restoring geo config json:" + e.toString());
			}
		}
		if(geoConfig != null)
			assignGeoDataConfig(geoConfig);
	}

	public GeofenceTransitionsState getmGeofenceTransitionState() {
		return mGeofenceTransitionState;
	}

	
}
