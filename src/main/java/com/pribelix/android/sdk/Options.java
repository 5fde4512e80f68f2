package com.pribelix.android.sdk;

import android.content.Intent;

/**
 * Configuration options for library operation, passed to OlAndroidLibrary.init().
 */
public class Options {

    /**
     * App Key as provided by Pribelix.
     */
    public String appKey;

    /**
     * Portfolio App Key if required.
     */
    public String portfolioAppKey;

    /**
     * Tracking ID if required.
     */
    public String trackingId;

    /**
     * Portfolio Tracking ID if required.
     */
    public String portfolioTrackingId;

    /**
     * Turns on or off Automatic Geo Location Updates.
     */
    public boolean locationUpdatesEnabled;

    /**
     * An intent to register for app open interstitials.
     */
    public Intent appOpenInterstitialIntent;
}
