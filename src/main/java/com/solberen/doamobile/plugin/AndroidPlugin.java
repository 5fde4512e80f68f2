/*
 * Static entry points that forward calls to singleton helpers for ad tracking, local notifications
 * and the system clipboard. Each notify or cancel call first passes the activity to the
 * notification manager's init and then makes its request, while the three query methods skip init.
 * Clipboard writes are posted to the UI thread, and clipboard reads run on whatever thread calls
 * them.
 */
package com.solberen.doamobile.plugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.solberen.doamobile.ad.FacebookSender;
import com.solberen.doamobile.ad.MATracker;
import com.solberen.doamobile.manager.DoamNotificationManager;
import com.solberen.doamobile.nanigans.Nanigans;

public class AndroidPlugin  {

	public static void InitMobileAppTracker(final String advertiserID , final String conversionKey ,final String pakID , Activity act)
	{
		MATracker.Instance().Initialize(advertiserID, conversionKey, pakID, act);
	}

	public static void InitFacebook(final String appid ,Activity act)
	{
		FacebookSender.Instance().Initialize(act , appid);
	}
	
	public static void InitNanigans(final String facebookId , Activity act)
	{
		Nanigans.Instance().Initialize(facebookId , act);
	}
	
	/**
	 * A null mode picks the plain event call. Any other value, including an empty string, goes to
	 * the value variant with mode passed through unchanged.
	 */
	public static void TrackNanigansEvent(final String naid, final String accessToken ,final String event , final String mode) {
		if(mode  == null)	{
			Nanigans.Instance().trackNanigansEvent(naid, accessToken, event);
		}
		else {
			Nanigans.Instance().trackNanigansEventValue(naid, accessToken, event, mode);
		}
		
	}

	public static void Notify(final String key , final int id , final String notificationStr
			,int delayDuration,Activity activity)
	{
		// init is called with the activity before every post or cancel, so these methods do not
		// depend on any earlier setup call. IsNotificationEmpty, GetNotificationIds and
		// GetNotification below make no such call.
		DoamNotificationManager.GetInstance().init(activity);
		DoamNotificationManager.GetInstance().Notify(key, id, notificationStr, delayDuration);
	}
	
	public static void CancelNotification(final String key , final int id,Activity activity)
	{	
		DoamNotificationManager.GetInstance().init(activity);
		DoamNotificationManager.GetInstance().CancelNotification(key, id);
	}
	
	public static void CancelAllNotification(Activity activity)
	{
		DoamNotificationManager.GetInstance().init(activity);
		DoamNotificationManager.GetInstance().CancelAllNotification();	
	}
	public static boolean IsNotificationEmpty()
	{
		return DoamNotificationManager.GetInstance().IsNotificationEmpty();
	}
	public static int[] GetNotificationIds()
	{
		return DoamNotificationManager.GetInstance().GetNotificationIds();
	}
	
	public static String GetNotification(int id)
	{
		return DoamNotificationManager.GetInstance().GetNotification(id);
	}
	
	public static String XXTeaKey()
	{
		return "XXTEA_KEY_PLACEHOLDER";
	}

	public static void sendInstall(Activity activity)
	{
	}
	
	public static void sendEvent(Activity activity , String revenue , String currencyCode, String productid)
	{
	}
    @SuppressLint("NewApi")
	public static void copyToClipBoard(final Activity activity, final String text)
    {      	
      		// The clip is set inside a Runnable handed to runOnUiThread. From a background thread
      		// the method returns before the clipboard changes, so a paste right after it may still
      		// see the old contents.
      		activity.runOnUiThread(new Runnable() {
               	@Override
               	public void run() {
               		ClipboardManager clipManager = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
               		// "Label" is only the clip's description. The text argument is stored as the
               		// single plain-text item that pasteFromBoard reads back.
               		ClipData clipData = ClipData.newPlainText("Label", text);
               		clipManager.setPrimaryClip(clipData);
                 }                   
             });                 
        
    }

    @SuppressLint("NewApi")
	public static String pasteFromBoard(Activity activity)
    {
    	// Runs on the calling thread. Only the first item of the primary clip is read, coerced to
    	// text; an empty clipboard gives "".
    	ClipboardManager clipManager = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
    	ClipData clipData = clipManager.getPrimaryClip();
    	if (clipData == null || clipData.getItemCount() == 0)
    		return "";
    	ClipData.Item  item = clipData.getItemAt(0);
    	// coerceToText gives text even when the item holds a URI or an intent rather than plain
    	// text, so the result is never a raw item object.
    	CharSequence  charSequence = item.coerceToText(activity);
        return charSequence.toString();
    }
}
