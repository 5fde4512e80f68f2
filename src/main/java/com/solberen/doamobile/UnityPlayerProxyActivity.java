/*
 * Launch trampoline activity. It copies Unity preferences from per-activity preference files into
 * the package-named file once, starts DoamActivity with the incoming extras and no transition
 * animation, then finishes.
 */
package com.solberen.doamobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Map;

public class UnityPlayerProxyActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final String[] activityNames = { "com.solberen.doamobile.UnityPlayerActivity", "com.solberen.doamobile.UnityPlayerNativeActivity" };
    copyPlayerPrefs(this, activityNames);
    try
    {
      // If the class is missing, the stack trace is printed and nothing is launched, but the
      // finally block still closes this activity.
      Class activityClass = Class.forName("com.solberen.doamobile.DoamActivity");
      Intent newAppIntent = new Intent(this, activityClass);
      newAppIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

      Bundle extras = getIntent().getExtras();
      if (extras != null)
        newAppIntent.putExtras(extras);
      startActivity(newAppIntent);
    }
    catch (ClassNotFoundException e)
    {
      e.printStackTrace();
    }
    finally
    {
      finish();
    }
  }

  protected static void copyPlayerPrefs(Context context, String[] activityNames)
  {
    final SharedPreferences currentPrefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    // Migration runs only while the package-named file has no entries, so after the first copy it
    // is skipped.
    if (!currentPrefs.getAll().isEmpty())
    {
      return;
    }

    SharedPreferences.Editor editor = currentPrefs.edit();
    // Both sources write through the same editor, so a key present in both ends up with the value
    // from the later activity name.
    for (String activityName: activityNames)
    {
      Map<String, ?> entries = context.getSharedPreferences(activityName, Context.MODE_PRIVATE).getAll();
      if (!entries.isEmpty())
      {
        for (Map.Entry<String, ?> entry: entries.entrySet())
        {
          Object v = entry.getValue();

          // Only exact Integer, Float and String values are copied. Boolean, Long and string-set
          // entries are dropped.
          if (v.getClass() == Integer.class)
          {
            editor.putInt(entry.getKey(), (Integer)v);
          }
          else if (v.getClass() == Float.class)
          {
            editor.putFloat(entry.getKey(), (Float)v);
          }
          else if (v.getClass() == String.class)
          {
            editor.putString(entry.getKey(), (String)v);
          }
        }
        // Commits synchronously once for each non-empty source file.
        editor.commit();
      }
    }
  }
}
