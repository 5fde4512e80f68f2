/*
 * Holds server base URLs in public static fields with no default values, and builds per-resource
 * URLs by appending path segments to them. A URL built before its base field is set starts with
 * the text "null".
 */
package com.pribelix.android.sdk.internal.network;

import android.net.Uri;

import java.io.UnsupportedEncodingException;

/**
 * Encapsulates servers endpoints
 * 
 */
public class PribelixEndpoints {

	// config
	public static String sessionStartUrl;
	public static String sessionEndUrl;
	public static String tagUrl;
	public static String tagTrackingUpdateUrl;
	public static String trackingIdUrl;
	public static String appEventUrl;

	// feed
	public static String feedUrl;
	public static String feedQueueUrl;

	// rich inbox
	public static String richInboxGetMessageUrl;
	public static String richInboxCheckStateUrl;
	public static String richInboxMarkDeleteUrl;
	public static String richInboxMarkReadUrl;

	// push
	public static String pushUrl;

	// mdn messaging
	public static String contentServiceUrl;

	// geo fences
	public static String geoFenceUrl;

	// AB Testing
	public static String mdnABTestingUrl;

	public static String getInterstitialUrl(final String appKey, final String trackingId, final String placement) throws UnsupportedEncodingException {
		// trackingId and placement are percent-encoded, while appKey is appended as given; for
		// example, placement "main menu" becomes "main%20menu".
		return contentServiceUrl + "/" + appKey + "/" + Uri.encode(trackingId, "UTF-8") + "/interstitial/" + Uri.encode(placement, "UTF-8");
	}

	public static String deleteTagUrl(final String appKey, final String trackingId) {
		return tagUrl + "/apps/" + appKey + "/tracking/" + trackingId + "/tag/*";
	}

	public static String getTagUrl(final String appKey, final String trackingId, final String tagName) {
		// Builds the same path as deleteTagUrl, with the tag name appended unencoded in place of
		// "*".
		return tagUrl + "/apps/" + appKey + "/tracking/" + trackingId + "/tag/" + tagName;
	}

}
