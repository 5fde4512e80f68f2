/*
 * Handles scheduled local-notification broadcasts. onReceive accepts only the
 * "com.solberen.notification" action and reads the message and id extras. It posts a notification
 * only when DoamActivity.isRunning is false; otherwise it removes the id from
 * DoamNotificationManager. PrepareAlermManager posts only ids that DoamNotificationManager still
 * holds, and removes each id before posting. CreateNotificationChannel registers the channel these
 * notifications use on API 26 and later.
 */
package com.solberen.doamobile;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.solberen.doamobile.manager.DoamNotificationManager;

public class Receiver  extends BroadcastReceiver
{
    /**
     * Used both to create the channel and to build each notification, so the two must stay the
     * same.
     */
    public static final String CHANNEL_ID = "Building";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if(!"com.solberen.notification".equals(action))
            return;

        String message = intent.getStringExtra("message");
        // An intent without an id uses 0, which is posted only if DoamNotificationManager holds 0.
        int id = intent.getIntExtra("id", 0);
        if(message == null)
            message = "";

        if(!IsRunning(context))
            PrepareAlermManager(context, context.getResources().getString(R.string.app_name), message, id);
        else
            DoamNotificationManager.GetInstance().CancelNotificationId(id);
    }

    public void PrepareAlermManager(Context context, String title, String message, int id) {
        if(!DoamNotificationManager.GetInstance().HaveNotification(id))
            return;

        DoamNotificationManager.GetInstance().CancelNotificationId(id);

        // CLEAR_TOP with SINGLE_TOP brings an existing DoamActivity to the front, and the intent
        // arrives in its onNewIntent rather than starting a new instance.
        Intent ntfIntent = new Intent(context, DoamActivity.class);
        ntfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // With request code 0 and no flags, every notification shares one PendingIntent for the
        // same intent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, ntfIntent, 0);


        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context,CHANNEL_ID)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(contentIntent);
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id,  notificationBuilder.build());  //###id 用于更新通知
    }

    @SuppressLint("NewApi")
    public static void CreateNotificationChannel(Context mcontext) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = mcontext.getString(R.string.app_name);
            String description = mcontext.getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = mcontext.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Reads the flag that DoamActivity sets in onResume and clears in onStop.
     */
    public Boolean IsRunning(Context context)
    {
        return DoamActivity.isRunning;
    }
}
