/*
 * Base Handler for managers that receive numbered activity events and posted actions. Each
 * instance registers itself at construction in a shared static list kept in ascending priority
 * order. notifyMgr walks that list from the end and maps each command code to an overridable hook.
 * callAction posts a message carrying KMessageParams to this handler's queue, but only after
 * mInited is true. callUnity sends "action:msg" to the object and method set by setUnityParams.
 */
package com.solberen.lab.core;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

public abstract class KBaseMgr extends Handler {

    /**
     * Shared registry sorted by ascending _priority; notifyMgr reads it from the end.
     */
    private static ArrayList<KBaseMgr> _mgrs = new ArrayList<KBaseMgr>();
    /**
     * callAction throws while this is false; this class only reads it.
     */
    protected boolean mInited = false;
    protected String unityObj;
    protected String unityFunc;
    protected Activity _activity;
    protected int _priority = 5;

    /**
     * Registers with priority 5; a later addToActivityObserver(p) call is ignored because the
     * instance is already in the list.
     */
    public KBaseMgr() {
        addToActivityObserver();
    }

    /**
     * Cached on first success; while UnityTool returns null, each call asks again.
     */
    public Activity getActivity() {
        if (_activity == null) {
            _activity = UnityTool.getActivity();
        }

        return _activity;
    }

    /**
     * For example, callAction(3, {"a","1"}) queues a Message with what=3 and obj holding both
     * strings, and handleMessage receives it later on the handler's thread.
     */
    public void callAction(int action, String[] params) throws Exception {
        if (mInited == false) {
            throw new Exception("You shoud call init() first before you use it.");
        }

        KMessageParams kp = new KMessageParams(params);
        Message msg = this.obtainMessage();
        msg.what = action;
        msg.obj = kp;
        msg.sendToTarget();
    }

    public void setUnityParams(String unityObj, String unityFunc) {
        this.unityObj = unityObj;
        this.unityFunc = unityFunc;
    }

    public void callUnity(int action, String msg) {
        // For action 2 and msg "ok", the payload is "2:ok"; a null msg becomes "2:null" through
        // string concatenation.
        UnityTool.UnitySendMessage(unityObj, unityFunc, (action + ":" + msg));
    }

    protected void onCreate() {
    }

    protected void onStart() {
    }

    protected void onStop() {
    }

    protected void onBackPressed() {
    }

    protected void onDestroy() {
    }

    protected void onNewIntent(Intent i) {
    }

    protected void onPause() {
    }

    protected void onResume() {
    }

    protected void onConfigurationChanged(Configuration newConfig) {
    }

    protected void onWindowFocusChanged(boolean focused) {
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    // ======================================================================================
    // activity notify

    protected void notifyCmd(int cmd, KMessageParams kp) {
        // kp is null when notifyMgr got no params, so codes 1004, 1008, 1001 and 1005 need their
        // arguments passed.
        switch (cmd) {
            case 1009:
                onStart();
                break;
            case 1003:
                onResume();
                break;
            case 1002:
                onPause();
                break;
            case 1006:
                onDestroy();
                break;
            case 1010:
                onStop();
                break;
            case 1011:
                onBackPressed();
                break;
            case 1004:
                onConfigurationChanged((Configuration) kp.getObject(0));
                break;
            case 1008:
                // getInt parses toString(), so both Integer and numeric String arguments work.
                onActivityResult(kp.getInt(0), kp.getInt(1), (Intent) kp.getObject(2));
                break;
            case 1001:
                onNewIntent((Intent) kp.getObject(0));
                break;
            case 1005:
                // Only a value whose text is "true", in any letter case, gives true.
                onWindowFocusChanged(kp.getBoolean(0));
                break;
            default:
                break;
        }
    }

    public void addToActivityObserver() {
        addToActivityObserver(5);
    }

    public void addToActivityObserver(int priority) {
        if (!_mgrs.contains(this)) {
            _priority = priority;

            int i = 0;
            // Stops at the first entry whose priority is not lower: inserting 5 into [3,5,7] gives
            // [3,new 5,5,7], so among equal priorities the earlier-registered one is notified
            // first.
            while (i < _mgrs.size() && _mgrs.get(i)._priority < _priority) {
                i++;
            }

            _mgrs.add(i, this);
        }
    }

    /**
     * Notifies managers from the last registered to the first; stops once a
     * "cmd" flag for this command has been set and popped.
     *
     * @param cmd
     * @param params parameters passed on to each manager
     */
    public static void notifyMgr(int cmd, Object... params) {
        // One kp is shared by every manager, so its cursor-based getters continue where the
        // previous manager stopped.
        KMessageParams kp = null;
        if (params != null && params.length > 0) {
            kp = KMessageParams.Init(params);
        }

        for (int i = _mgrs.size() - 1; i >= 0; i--) {
            KBaseMgr mgr = _mgrs.get(i);
            mgr.notifyCmd(cmd, kp);

            // A manager stops the broadcast by setting the flag "cmd" plus the code, for example
            // "cmd1011"; the manager that set it has already run.
            if (KFlags.popV("cmd" + cmd) != null) {
                break;
            }
        }
    }
}
