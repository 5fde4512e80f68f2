/*
 * Launches the app as Android would and checks the game comes up. start() builds the launcher
 * proxy, checks that it finishes and forwards to DoamActivity, then builds DoamActivity from that
 * forwarded intent and lets posted work run; ChatBarTest reuses it. The test then checks what
 * startup left behind: the Unity player as the content view, the chat bar, the billing and
 * analytics logs, the fullscreen flag and the notification channel. It finishes by printing the
 * Unity and analytics logs.
 */
package com.solberen.doamobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.solberen.lab.chat.KChatMgr;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * The start: Android launches the launcher activity, which hands on to DoamActivity. Run alone
 * (README) it prints what the app shows and logs.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Launches the app as Android does and follows the proxy on to the Unity host activity. */
    public static ActivityController<DoamActivity> start() {
        // setup() takes the proxy through create, start and resume in one call, so it must forward
        // and finish within that pass for the next checks to hold.
        UnityPlayerProxyActivity proxy = Robolectric.buildActivity(UnityPlayerProxyActivity.class).setup().get();
        Intent next = shadowOf(proxy).getNextStartedActivity();
        assertTrue(proxy.isFinishing());
        assertEquals(DoamActivity.class.getName(), next.getComponent().getClassName());
        // Building from the captured intent means DoamActivity receives the same intent the proxy
        // sent.
        ActivityController<DoamActivity> controller = Robolectric.buildActivity(DoamActivity.class, next).setup();
        // Advances the main looper by one second of fake time, so delayed startup work has run
        // before callers inspect the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return controller;
    }

    @Test
    public void launcherStartsTheGame() {
        // Set before start() so log lines from the launch also go to stdout, and ShadowLog still
        // keeps them for the checks below.
        ShadowLog.stream = System.out;
        DoamActivity activity = start().get();

        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(content instanceof UnityPlayer);
        assertSame(activity, UnityPlayer.currentActivity);
        assertTrue(DoamActivity.isRunning);
        assertNotNull(KChatMgr.getInstance().chatBar);
        assertTrue(ShellJobsTest.logs("payment").contains("billing setup ===============  0"));
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel(Receiver.CHANNEL_ID));
        assertTrue(ShellJobsTest.logs("GATA").contains("setEvent(startgame)"));

        System.out.println("== DoamActivity resumed; content view: " + content.getClass().getName());
        for (String message : ShellJobsTest.logs("Unity")) {
            System.out.println("== Unity message: " + message);
        }
        for (String event : ShellJobsTest.logs("GATA")) {
            System.out.println("== analytics: " + event);
        }
    }
}
