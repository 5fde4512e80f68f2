/*
 * Runs the Unity player as the whole content view and reports each lifecycle callback to
 * KBaseMgr.notifyMgr with a fixed code. Where the callback has an intent or a focus flag, that
 * goes along too. Most callbacks let the framework act first; onDestroy and onBackPressed notify
 * first.
 */
package com.solberen.doamobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.solberen.lab.core.KBaseMgr;
import com.unity3d.player.UnityPlayer;

/**
 * Hosts the Unity player view and hands each lifecycle call on to the lab managers
 * (KBaseMgr.notifyMgr), under the codes KBaseMgr.notifyCmd reads.
 */
public class UnityPlayerActivity extends Activity {
    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        // The player takes focus so that key input reaches Unity.
        mUnityPlayer.requestFocus();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        KBaseMgr.notifyMgr(1001, intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        KBaseMgr.notifyMgr(1009);
    }

    @Override
    protected void onResume() {
        super.onResume();
        KBaseMgr.notifyMgr(1003);
    }

    @Override
    protected void onPause() {
        super.onPause();
        KBaseMgr.notifyMgr(1002);
    }

    @Override
    protected void onStop() {
        super.onStop();
        KBaseMgr.notifyMgr(1010);
    }

    @Override
    protected void onDestroy() {
        // Sent before super.onDestroy, while the activity is not yet torn down.
        KBaseMgr.notifyMgr(1006);
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        KBaseMgr.notifyMgr(1005, hasFocus);
    }

    @Override
    public void onBackPressed() {
        // Sent before the default handling, which can finish the activity.
        KBaseMgr.notifyMgr(1011);
        super.onBackPressed();
    }
}
