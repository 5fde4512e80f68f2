/*
 * Schedules local notifications as exact AlarmManager broadcasts to Receiver and keeps a static
 * table mapping ids to "message,title" strings. GetInstance returns a shared instance.
 * init(Activity) must run before Notify or any cancel method, because those use the stored
 * activity and NotificationManager. Cancelling removes the table entry, dismisses any shown
 * notification and cancels the alarm whose PendingIntent matches by request code and intent.
 */
package com.solberen.doamobile.manager;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import com.solberen.doamobile.Receiver;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class DoamNotificationManager {
   private static DoamNotificationManager _instance = null;
   private NotificationManager notificationManager;
   private Activity mActivity = null;
   public static final String POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";
   /**
    * Creates the single instance on the first call and returns it afterwards.
    */
   public static DoamNotificationManager GetInstance() {
      if (_instance == null) {
         _instance = new DoamNotificationManager();
      }

      return _instance;
   }

   public void init(Activity activity) {
      mActivity = activity;
      notificationManager = (NotificationManager) this.mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
   }

   public void Notify(String title, int id, String message, long duration) {
      Intent intent = new Intent(mActivity, Receiver.class);
      intent.putExtra("message", message);
      intent.putExtra("id", id);
      intent.setPackage("com.solberen.doamobile");
      intent.setAction("com.solberen.notification");

      // The request code is the id, or -1 when the message is null or empty, in which case nothing
      // is stored. For example, Notify("T", 7, "", 10) schedules with request code -1.
      int pending_id = SaveNotification(message, title, id);

      // With FLAG_UPDATE_CURRENT, a second Notify for the same id reuses the PendingIntent with
      // new extras, so AlarmManager replaces the earlier alarm.
      PendingIntent pendingIntent = PendingIntent.getBroadcast(mActivity, pending_id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      AlarmManager alarmManager = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
      // The duration is in seconds. For example, 60 sets the alarm 60000 ms from now, waking the
      // device even in idle.
      alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + duration * 1000, pendingIntent);
   }

   public void CancelNotification(String title, int id) {
      if (match.containsKey(id)) match.remove(id);
      notificationManager.cancel(id);
      Intent intent = new Intent(mActivity, Receiver.class);
      intent.setPackage("com.solberen.doamobile");
      intent.setAction("com.solberen.notification");
      // Intent matching ignores extras, so this same action, package, component and request code
      // finds the PendingIntent created by Notify.
      PendingIntent pendingIntent = PendingIntent.getBroadcast(mActivity, id, intent, PendingIntent.FLAG_IMMUTABLE);
      AlarmManager alarmManager = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
      alarmManager.cancel(pendingIntent);
   }

   public void CancelAllNotification() {
      // Iterates over a copied id array, so entries removed by CancelNotification do not disturb
      // the loop.
      for (int id : GetNotificationIds()) CancelNotification(null, id);
      notificationManager.cancelAll();
      match.clear();
   }

   static Hashtable match = new Hashtable(); // notification id -> "message,title"

   public static void requestNotificationPermission(Activity activity) {
      // Request code 100 is what the activity's permission-result callback receives.
      if (ActivityCompat.checkSelfPermission(activity, POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED) {
         // Ask for permission
         ActivityCompat.requestPermissions(activity, new String[]{POST_NOTIFICATIONS}, 100);
      }
   }

   static int count = 0;

   public int SaveNotification(String message, String title, int id) {
      if (message == null) {
         return -1;
      }

      if (message.length() == 0) {
         return -1;
      }

      String text = "";

      // A null or empty title is stored as empty. For example, message "Hi" with no title is
      // stored as "Hi,".
      if (title == null || title.length() == 0) {
         text = "";
      } else {
         text = title;
      }

      try {
         match.put(id, message + "," + text);
         return id;
      } catch (Exception ex) {
         return 0;
      }
   }

   public boolean HaveNotification(int id) {
      if (match.containsKey(id)) {
         return true;
      }
      return false;

   }

   public void CancelNotificationId(int id) {
      if (match.containsKey(id)) {
         match.remove(id);
      }
   }

   public boolean IsNotificationEmpty() {
      if (match.isEmpty()) {
         return true;
      }

      return false;
   }

   /**
    * Ids come out in Hashtable iteration order, not in the order they were added.
    */
   public int[] GetNotificationIds() {
      Set set = match.keySet();
      int[] notificationIds = new int[set.size()];
      int count = 0;
      Iterator it = set.iterator();
      while (it.hasNext()) {
         notificationIds[count] = (Integer) it.next();
         count++;
      }

      return notificationIds;
   }

   /**
    * Returns the combined "message,title" string, or null for an unknown id.
    */
   public String GetNotification(int id) {
      if (match.containsKey(id)) {
         return (String) match.get(id);
      }

      return null;
   }

}
