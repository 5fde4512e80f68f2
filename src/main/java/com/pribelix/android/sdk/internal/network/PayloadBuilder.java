package com.pribelix.android.sdk.internal.network;

import android.content.pm.PackageManager;
import android.location.Location;

import com.pribelix.android.sdk.OlAndroidLibrary;
import com.pribelix.android.sdk.internal.location.geo.LocationSettings;
import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.settings.Settings;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Internal library class which extracts device, app information and build
 * payload for data that is being sent to back-end servers
 * 
 */
public class PayloadBuilder {
	private Settings settings;

	/**
	 * PayloadBuilder constructor
	 * 
	 * @param settings
	 *            Settings object of the global library.
	 */
	public PayloadBuilder(Settings settings) {
		this.settings = settings;
	}

	/**
	 * Constructs a JSON payload that signals to the getContent service that
	 * interstitial content should be returned, with the portfolio app key and
	 * portfolio tracking id when a portfolio app key is set
	 * 
	 * @return JSONObject with getContent and interstitial keys
	 * @throws org.json.JSONException
	 *             If can't create request.
	 */
	public JSONObject constructGetInterstitialBodyContent() throws org.json.JSONException {
		JSONObject jsonPayload = new JSONObject();
		jsonPayload.put("getContent", true);

		String portfolioAppKey = settings.getPortfolioAppKey();
		JSONObject interstitialContent = new JSONObject();

		// Without a portfolio app key, "interstitial" is still sent as an empty object.
		if (portfolioAppKey != null) {
			interstitialContent.put("portfolioAppKey", portfolioAppKey);
			interstitialContent.put("portfolioTrackingId", settings.getPortfolioTrackingId());
		}

		jsonPayload.put("interstitial", interstitialContent);
		return jsonPayload;
	}

	/**
	 * Constructs a JSONObject containing information about the device
	 * 
	 * @return JsonObject with information about the device
	 */
	public JSONObject constructDeviceJsonObject() {
		JSONObject device;

		try {
			device = new JSONObject();
			device.put("os_name", settings.getOsName());
			device.put("manufacturer", settings.getManufacturer());
			device.put("type", settings.getDeviceType());
			device.put("version", settings.getDeviceVersion());
			device.put("os_version", settings.getOsVersion());
		} catch (JSONException e) {
			// Callers receive null on failure and must check for it.
			device = null;
		}

		return device;
	}

	/**
	 * Construct the payload that holds data for registry
	 * 
	 * @param device
	 *            object containing device data
	 * @param phash
	 *            pHash or generated hash for current device
	 * @param sessionLength
	 * @param averageSessionLength
	 * @return
	 */
	public JSONObject constructPayloadObject(JSONObject device, String phash, int sessionLength,
			int averageSessionLength) {
		JSONObject payload = new JSONObject();

		try {
			payload.put("platform", settings.getPlatform());
			// org.json removes a key when the value is null, so a null device or phash leaves that
			// key out entirely.
			payload.put("device", device);
			payload.put("phash", phash);
			payload.put("app_version", settings.getAppVersion());
			payload.put("app_build", settings.getAppVersionName());
			payload.put("device_id", settings.getDeviceUuid());
			payload.put("app_key", settings.getAppKey());
			payload.put("tracking_id", settings.getTrackingId());

			// getPreviousTrackingId must not return null, as equals is called on it. An empty
			// value means there is no previous id, and the key is omitted.
			if (!settings.getPreviousTrackingId().equals("")) {
				payload.put("prev_tracking_id", settings.getPreviousTrackingId());
			}

			payload.put("app_name", settings.getAppName());
			payload.put("timezone", settings.getTimeZoneOffSetFromGMT());
			payload.put("language", settings.getLanguage());
			payload.put("session_length", sessionLength);
			payload.put("average_session_length", averageSessionLength);
			// Sent as a decimal string, not a JSON number.
			payload.put("lit", Long.toString(settings.getLibraryInstallTime()));

			insertCommonPayloadData(payload);

		} catch (JSONException e) {
			// Unlike the other builders, a JSONException here returns the partly filled payload
			// rather than null.
			Logger.w("OLAL-Lib", e.toString());
		}

		return payload;
	}

	/**
	 * Constructs the payload for application events
	 * 
	 * @param eventType event type
	 * @param eventLabel  event label
	 * @param pHash phash for current identified device
	 * @return
	 */
	public JSONObject constructAppEventPayloadObject(String eventType, String eventLabel, String pHash) {
		JSONObject payload;

		try {
			payload = new JSONObject();

			payload.put("event_type", eventType);
			payload.put("event_label", eventLabel);
			payload.put("device_id", settings.getDeviceUuid());
			payload.put("app_key", settings.getAppKey());
			payload.put("phash", pHash);
			payload.put("tracking_id", settings.getTrackingId());

			String prev_trackingID = settings.getPreviousTrackingId();
			if (!prev_trackingID.equals("")) {
				payload.put("prev_tracking_id", prev_trackingID);
			}

			insertCommonPayloadData(payload);

		} catch (JSONException e) {
			payload = null;
		}

		return payload;
	}

	/**
	 * Constructs the payload to be used for registering a device for push
	 * notifications
	 * 
	 * @param deviceToken device push token
	 * @param old_deviceToken previous device push token
	 * @param phash pHash for the current identified device
	 * @param tags list of tags to be sent to Pribelix servers
	 * @return
	 */
	public JSONObject constructRegisterPayloadObject(String deviceToken, String old_deviceToken, String phash, List<JSONObject> tags) {
		JSONObject payload;

		try {
			payload = new JSONObject();

			payload.put("platform", settings.getPlatform());
			payload.put("appkey", settings.getAppKey());
			payload.put("devicetoken", deviceToken);

			// no reason to send this if empty
			if (!old_deviceToken.equals("")) {
				payload.put("old_devicetoken", old_deviceToken);
			}

			payload.put("trackingid", settings.getTrackingId());

			String prev_trackingID = settings.getPreviousTrackingId();
			if (!prev_trackingID.equals("")) {
				payload.put("prev_tracking_id", prev_trackingID);
			}

			payload.put("type", "register");
			payload.put("phash", phash);
			payload.put("device_id", settings.getDeviceUuid());

			if(tags != null) {
				payload.put("tags", new JSONArray(tags));
			}

			insertCommonPayloadData(payload);

		} catch (JSONException e) {
			payload = null;
		}

		return payload;
	}

	/**
	 * Constructs payload for attempting to unregister from push notifications
	 * 
	 * @param deviceToken
	 * @param old_deviceToken
	 * @param phash
	 * @return Json payload object for push unregistration
	 */
	public JSONObject constructUnRegisterPayloadObject(String deviceToken, String old_deviceToken, String phash) {
		JSONObject payload;

		try {
			payload = new JSONObject();

			payload.put("appkey", settings.getAppKey());
			payload.put("devicetoken", deviceToken);

			// no reason to send this if empty
			if (!old_deviceToken.equals("")) {
				payload.put("old_devicetoken", old_deviceToken);
			}

			payload.put("trackingid", settings.getTrackingId());

			String prev_trackingID = settings.getPreviousTrackingId();
			if (!prev_trackingID.equals("")) {
				payload.put("prev_tracking_id", prev_trackingID);
			}

			payload.put("type", "unregister");
			// In this payload "platform" carries the manufacturer value.
			payload.put("platform", settings.getManufacturer());
			payload.put("phash", phash);
			payload.put("device_id", settings.getDeviceUuid());
			insertCommonPayloadData(payload);

		} catch (JSONException e) {
			payload = null;
		}

		return payload;
	}

	/**
	 * Inserts various data in JSONObject payload, needed for red shift filter.
	 * 
	 * @param payload Just added as a param to ensure that same instance is
	 *            used.
	 * @throws org.json.JSONException If a value can't be put in the payload
	 */
	void insertRedShiftFilterData(JSONObject payload) throws JSONException {
		// Must run before insertCommonPayloadData so these keys sit alongside the session and
		// version data.
		payload.put("platform", settings.getPlatform());
		payload.put("phash", settings.getPhash());
		payload.put("app_version", settings.getAppVersion());
		payload.put("lit", Long.toString(settings.getLibraryInstallTime()));

		insertCommonPayloadData(payload);
	}

	/**
	 * Inserts common values to JSONObject payload that are common to many
	 * services clients calls, data, analytics stuff, reds hift filter
	 * 
	 * @param payload
	 */
	void insertCommonPayloadData(JSONObject payload) {

		// Both exception types are swallowed and logged at debug level, so callers always get the
		// payload back.
		try {
			// almost every call needs these
			try {
				insertSessionIdAndLibraryVersion(payload);

				payload.put("acit", Long.toString(settings.getAppCleanInstallTime()));
			} catch (PackageManager.NameNotFoundException e) {
				Logger.d("OLAL-Lib", e.toString());
			}

		} catch (JSONException e) {
			Logger.d("OLAL-Lib", e.toString());
		}
	}

	/**
	 * Insert portfolio tracking id and app key in a json payload.
	 * 
	 * @param payload
	 * @throws org.json.JSONException
	 */
	public void insertPortfolioAppKeyAndPortfolioTrackingId(JSONObject payload) throws JSONException {
		String portfolioAppKey = settings.getPortfolioAppKey();

		// The previous portfolio tracking id is sent only when a portfolio app key exists.
		if (portfolioAppKey != null) {
			payload.put("portfolio_app_key", portfolioAppKey);
			payload.put("portfolio_tracking_id", settings.getPortfolioTrackingId());

			String prevPortfolioTrackingId = settings.getPrevPortfolioTrackingId();

			if (prevPortfolioTrackingId != null) {
				payload.put("prev_portfolio_tracking_id", prevPortfolioTrackingId);
			}
		}
	}

	/**
	 * Inserts session id and Library in a json payload obj
	 * 
	 * @param payload
	 * @throws org.json.JSONException
	 */
	void insertSessionIdAndLibraryVersion(JSONObject payload) throws JSONException {
		insertPortfolioAppKeyAndPortfolioTrackingId(payload);

		// Library version reported as lv on every payload that goes through this method.
		payload.put("lv", OlAndroidLibrary.VERSION_NUMBER);
		payload.put("sid", settings.getSessionId());
	}

	/**
	 * Construct payload for service that requires location update
	 * 
	 * @param location Current location
	 * @param pHash pHash for identified device
	 * @param mLocSettings
	 * @return
	 */
	public JSONObject constructGeoLocationUpdatePayloadObject(Location location, String pHash, LocationSettings mLocSettings) {
		JSONObject payload;

		try {
			JSONObject locationUpdateJSONObject = new JSONObject();
			payload = new JSONObject();

			// location must not be null.
			payload.put("acc", location.getAccuracy());
			payload.put("alt", location.getAltitude());
			payload.put("lat", location.getLatitude());
			payload.put("long", location.getLongitude());

			payload.put("tracking_id", settings.getTrackingId());

			// Strictly greater: with a max of 10, the 11th poll of the day sets the flag, while
			// the 10th does not. The value is the string "true", not a boolean.
			if (mLocSettings != null && mLocSettings.getPollsToday() > mLocSettings.maxGpsRequestsPerDay) {
				payload.put("max_gps_request_exceeded", "true");
			}

			String prev_trackingID = settings.getPreviousTrackingId();
			if (!prev_trackingID.equals("")) {
				payload.put("prev_tracking_id", prev_trackingID);
			}

			payload.put("phash", pHash);

			// The result wraps the location data: {"payload": {...}, "group_id": appKey, "type":
			// "geo"}.
			locationUpdateJSONObject.put("payload", payload);
			locationUpdateJSONObject.put("group_id", settings.getAppKey());
			locationUpdateJSONObject.put("type", "geo");

			payload = locationUpdateJSONObject;

		} catch (JSONException e) {
			payload = null;
		}

		return payload;
	}

	/**
	 * Constructs payload for setting tag service
	 * 
	 * @param tagName
	 * @param tagValue
	 * @param tagType
	 * @param pHash
	 * @return
	 */
	public JSONObject constructSetTagPayloadObject(String tagName, String tagValue, String tagType, String pHash) {
		JSONObject payload = new JSONObject();

		try {
			payload.put("name", tagName);
			payload.put("value", tagValue);
			payload.put("type", tagType);
			payload.put("tracking_id", settings.getTrackingId());

			String prev_trackingID = settings.getPreviousTrackingId();
			if (!prev_trackingID.equals("")) {
				payload.put("prev_tracking_id", prev_trackingID);
			}

			payload.put("app_key", settings.getAppKey());
			payload.put("phash", pHash);

			// Adds portfolio keys, lv and sid but not acit, because insertCommonPayloadData is not
			// used here.
			insertSessionIdAndLibraryVersion(payload);

		} catch (JSONException e) {
			Logger.d("OLAL-Lib", e.toString());
		}

		return payload;
	}

	/**
	 * Constructs payload with a list of tags for the set tag service
	 * 
	 * @param tags
	 * @param pHash
	 * @return
	 */
	public JSONObject constructBatchSetTagPayloadObject(List<JSONObject> tags, String pHash) {

		JSONObject payload;

		try
		{
			payload = new JSONObject();

			// Null tags leave the key out. This payload gets no session id, library version or
			// portfolio data.
			if(tags != null) {
				// Each tag object becomes one element of the JSON array.
				payload.put("tags", new JSONArray(tags));
			}

			payload.put("tracking_id", settings.getTrackingId());

			String prev_trackingID = settings.getPreviousTrackingId();
			if (!prev_trackingID.equals("")) {
				payload.put("prev_tracking_id", prev_trackingID);
			}

			payload.put("app_key", settings.getAppKey());
			payload.put("phash", pHash);

		}
		catch(JSONException e)
		{
			payload = null;
		}

		return payload;
	}
}
