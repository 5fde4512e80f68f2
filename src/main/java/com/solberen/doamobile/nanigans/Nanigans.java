package com.solberen.doamobile.nanigans;

import android.app.Activity;
import android.util.Log;

/**
 * Single eagerly created instance, returned by Instance(). Nanigans is an ad tracker: this side
 * only logs what it is given (tag "Nanigans").
 */
public class Nanigans
{
    public static Nanigans Instance()
    {
        return sNanigans;
    }

    public void Initialize(String facebookId, Activity activity)
    {
        Log.i("Nanigans", "Initialize(" + facebookId + ")");
    }

    public void trackNanigansEvent(String naid, String accessToken, String event)
    {
        Log.i("Nanigans", "trackNanigansEvent(" + naid + ", " + accessToken + ", " + event + ")");
    }

    public void trackNanigansEventValue(String naid, String accessToken, String event, String value)
    {
        Log.i("Nanigans", "trackNanigansEventValue(" + naid + ", " + accessToken + ", " + event + ", " + value + ")");
    }

    private static Nanigans sNanigans = new Nanigans();
}
