/*
 * Finds Unity's UnityPlayer class through reflection once and caches its currentActivity field and
 * its static UnitySendMessage method. getActivity and UnitySendMessage both pass through the
 * synchronized getInstance, so the lookup runs before first use. When the lookup fails, the public
 * _activity field stands in for the activity, and messages are shown as a toast and written to the
 * log.
 */
package com.solberen.lab.core;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class UnityTool {

    protected static final String TAG = "SolberenLab";

    private static UnityTool _instance = null;
    private static Method _unitySendMessageMethod;
    private static Class<?> _unityPlayerClass;
    private static Field _unityPlayerActivityField;
    /**
     * Returned by _getActivity only when the reflected field is missing or reading it throws.
     */
    public static Activity _activity;

    /**
     * Failures are logged and the instance is still created, so the lookup is never retried. A
     * missing field also skips the method lookup, which leaves both cached members null.
     */
    private static synchronized UnityTool getInstance() {
        if (_instance == null) {
            try {
                _unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
                _unityPlayerActivityField = _unityPlayerClass.getField("currentActivity");

                _unitySendMessageMethod = _unityPlayerClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
            } catch (ClassNotFoundException e) {
                Log.i(TAG, "could not find UnityPlayer class: " + e.getMessage());
            } catch (NoSuchFieldException e) {
                Log.i(TAG, "could not find currentActivity field: " + e.getMessage());
            } catch (Exception e) {
                Log.i(TAG, "unkown exception occurred locating UnityPlayer.currentActivity: " + e.getMessage());
            }

            _instance = new UnityTool();
        }
        return _instance;
    }

    public static void UnitySendMessage(String go, String m, String p) {
        getInstance()._UnitySendMessage(go, m, p);
    }

    public static Activity getActivity() {
        return getInstance()._getActivity();
    }

    private UnityTool() {
    }

    protected Activity _getActivity() {
        if (_unityPlayerActivityField != null) {
            try {
                // The field is static, so the object argument is ignored.
                Activity activity = (Activity) _unityPlayerActivityField.get(_unityPlayerClass);
                if (activity == null) {
                    Log.e("Amazon", "Something has gone terribly wrong. The Unity Activity does not exist. This could be due to a low memory situation");
                }
                // A null activity is returned as is, without falling back to _activity.
                return activity;
            } catch (Exception e) {
                Log.i(TAG, "error getting currentActivity: " + e.getMessage());
            }
        }

        return _activity;
    }

    protected void _UnitySendMessage(String go, String m, String p) {
        // A null payload becomes an empty string; null object or method names are logged and
        // dropped.
        if (p == null) {
            p = "";
        }

        if (go != null && m != null) {
            if (_unitySendMessageMethod != null) {
                try {
                    // The receiver is null because UnitySendMessage is static.
                    _unitySendMessageMethod.invoke(null, go, m, p);
                } catch (IllegalArgumentException e) {
                    Log.i(TAG, "could not find UnitySendMessage method: " + e.getMessage());
                } catch (IllegalAccessException e) {
                    Log.i(TAG, "could not find UnitySendMessage method: " + e.getMessage());
                } catch (InvocationTargetException e) {
                    Log.i(TAG, "could not find UnitySendMessage method: " + e.getMessage());
                }
            } else {
                // Without the method, the message is shown as a long toast on the current activity
                // and logged.
                Toast.makeText(getActivity(), "UnitySendMessage:\n" + m + "\n" + p, Toast.LENGTH_LONG).show();
                Log.i(TAG, "UnitySendMessage: " + go + ", " + m + ", " + p);
            }
        } else {
            Log.i(TAG, "GameObject or function is null.");
        }
    }
}
