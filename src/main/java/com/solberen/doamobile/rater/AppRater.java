/*
 * Shows a three-choice rating prompt and reports the user's choice to Unity. The choice goes to
 * object "DServerConnection", method "RateCallBack", with "1" for rate now, "2" for later and "3"
 * for no rating. showRateDialog posts showStyleRate to the UI thread, and showStyleRate builds an
 * AlertDialog. Only the rate-now choice also opens the given url with an ACTION_VIEW intent.
 * showNativeRate builds the same three choices from a plain Dialog and buttons, with the same
 * callback codes.
 */
package com.solberen.doamobile.rater;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

public class AppRater {

	/**
	 * Dialogs must be built on the UI thread, so this wrapper lets callers on any thread, such as
	 * Unity's, request the prompt.
	 */
	public static void showRateDialog(final Activity activity ,final String title ,final String content,final String rateNow , final String rateLater, final String noRate ,final String url)
    {
      Runnable action = new Runnable() {
          public void run() {          	  
        	  showStyleRate(activity , title, content, rateNow, rateLater, noRate , url);
          }
      };
      activity.runOnUiThread(action);
    }
	/**
	 * Buttons are placed by slot, not by meaning. rateNow takes the negative slot, rateLater the
	 * neutral slot and noRate the positive slot, so their on-screen order follows those slots.
	 */
	public static void showStyleRate(final Activity activity ,final String title ,final String content,final String rateNow , final String rateLater, final String noRate ,final String url)    
    {
        
        new AlertDialog.Builder(activity)
           .setTitle(title)
           .setMessage(content)
           .setNegativeButton(rateNow, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                   	try
                	{
                		// The callback is sent before the intent is started. Unity therefore hears
                		// "1" even when opening the url fails, and the catch still dismisses the
                		// dialog.
                		UnityPlayer.UnitySendMessage("DServerConnection", "RateCallBack", "1");
                   		Intent i = new Intent(Intent.ACTION_VIEW);
       		           	
	            		// Uri.parse accepts any string. If no installed app can handle the url,
	            		// startActivity throws, and the catch logs the error instead of crashing.
	            		i.setData(Uri.parse(url)); 
	            		activity.startActivity(i);    	            		
	            		dialog.dismiss();   
                	}
                	catch(Exception ex)
               	 	{
               		 ex.printStackTrace();
               		 dialog.dismiss();  
               	 	}      	        
                 
                }
            })
            .setNeutralButton(rateLater, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	// "Later" only reports "2" and closes the dialog. Nothing is stored here, so
                	// asking again is left to the Unity side.
                	UnityPlayer.UnitySendMessage("DServerConnection", "RateCallBack", "2");
                	dialog.dismiss();  

                }
            })
            .setPositiveButton(noRate, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  // "3" reports a refusal and does nothing else.
                  UnityPlayer.UnitySendMessage("DServerConnection", "RateCallBack", "3");
                  dialog.dismiss();     
                  
                }
            })
            .show();
    }
	/**
	 * The three buttons are stacked vertically under the message, in the order rate now, later, no
	 * rate. Each sends the same code as the matching AlertDialog button.
	 */
	private static void showNativeRate(final Activity activity ,final String title ,final String content,final String rateNow , final String rateLater, final String noRate ,final String url)
	{
		final Dialog dialog = new Dialog(activity);

		dialog.setTitle(title);
		
		LinearLayout ll = new LinearLayout(activity);
		ll.setOrientation(LinearLayout.VERTICAL);
		TextView tv = new TextView(activity);
		tv.setText(content);
		// The width is in raw pixels, not density-independent units, so the text column is
		// narrower on dense screens.
		tv.setWidth(240);
		tv.setPadding(4, 0, 4, 10);
		ll.addView(tv);
		
		Button rateNowButton = new Button(activity);
		rateNowButton.setText(rateNow);
		rateNowButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	try
                	{
                		UnityPlayer.UnitySendMessage("DServerConnection", "RateCallBack", "1");
                		// As in the AlertDialog version, "1" goes to Unity before the browser
                		// intent is started.
                		Intent i = new Intent(Intent.ACTION_VIEW);
           		           	
                		i.setData(Uri.parse(url)); 
                		activity.startActivity(i); 
                		
                		dialog.dismiss();   
                	}
	           	 	catch(Exception ex)
	           	 	{
	           		 ex.printStackTrace();
	           		 dialog.dismiss();  
	           	 	}      	        
		    }
		});
		ll.addView(rateNowButton);
		
		Button rateLaterButton = new Button(activity);
		rateLaterButton.setText(rateLater);
		rateLaterButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	UnityPlayer.UnitySendMessage("DServerConnection", "RateCallBack", "2");
		    	dialog.dismiss();     
		    }
		});
		ll.addView(rateLaterButton);
		
		Button noRateButton = new Button(activity);
		noRateButton.setText(noRate);
		noRateButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	UnityPlayer.UnitySendMessage("DServerConnection", "RateCallBack", "3");
		    	dialog.dismiss();      
		    }
		});
		ll.addView(noRateButton);

		// The hand-built layout replaces the dialog's default content, and the title set above
		// stays in the dialog's own title area.
		dialog.setContentView(ll);
		dialog.show();
	}
}
