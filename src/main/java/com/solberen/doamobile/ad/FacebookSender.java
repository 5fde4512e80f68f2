/*
 * Eagerly created singleton returned by Instance(). Initialize formats the app id into a local
 * string and, if an exception is thrown, logs a message tagged with the app id.
 */
package com.solberen.doamobile.ad;

import android.app.Activity;
import android.util.Log;

public class FacebookSender
{
    public static FacebookSender Instance()
    {
        return sFacebookSender;
    }

    public void Initialize(Activity activity, String appId)
    {
        try
        {
            String json = "{app_id:"+appId+"}";
        }
        catch(Exception e)
        {
            Log.i(appId, "fecck");
        }
    }

    private static FacebookSender sFacebookSender = new FacebookSender();;
}
