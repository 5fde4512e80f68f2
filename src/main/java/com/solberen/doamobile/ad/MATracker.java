/*
 * Eagerly created singleton returned by Instance(). Initialize and onResume have empty bodies. The
 * three public string constants name advertiser id, site id and advertiser key settings.
 */
package com.solberen.doamobile.ad;

import android.app.Activity;

public class MATracker
{
    public static MATracker Instance()
    {
        return sTracker;
    }

    public void Initialize(String advertiserID, String key, String siteId, Activity activity)
    {
    }

    public void onResume()
    {
    }

    private static MATracker sTracker = new MATracker();
    public static final String MAT_ADVERTISERID_ANDROID = "YOUR_MAT_ADVERTISER_ID";
    public static final String MAT_SITEID_ANDROID = "YOUR_MAT_SITE_ID";
    public static final String MAT_ADVERTISERKEY_ANDROID = "YOUR_MAT_ADVERTISER_KEY";
}
