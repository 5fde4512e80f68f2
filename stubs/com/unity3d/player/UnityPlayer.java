/*
 * Stand-in for the Unity engine's player (the engine is not rebuilt here): a plain view that the
 * host activity shows, the activity the engine runs in, and UnitySendMessage, which logs each
 * message (tag "Unity") instead of handing it to a game script.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
        currentActivity = (Activity) context;
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
