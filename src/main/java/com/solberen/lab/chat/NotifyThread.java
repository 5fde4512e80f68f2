package com.solberen.lab.chat;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.solberen.lab.core.IActionHandler;

/**
 * Watches a view's vertical position on screen while started, on the main looper, and reports each
 * change to the handler as action 9 with the new position. A keyboard about to show or hide moves
 * the view, so it triggers a check at once.
 */
public class NotifyThread implements Runnable {
    static final long INTERVAL = 100;
    protected final View view;
    protected final IActionHandler handler;
    protected final Handler looper = new Handler(Looper.getMainLooper());
    protected boolean running = false;
    protected Integer lastPos = null;

    public NotifyThread(View view, IActionHandler handler) {
        this.view = view;
        this.handler = handler;
    }

    public void start() {
        running = true;
        looper.post(this);
    }

    public void cancel() {
        running = false;
        looper.removeCallbacks(this);
    }

    public void keyBoardWillShowed() {
        checkNow();
    }

    public void keyBoardWillHide() {
        checkNow();
    }

    protected void checkNow() {
        if (running) {
            looper.removeCallbacks(this);
            looper.post(this);
        }
    }

    @Override
    public void run() {
        if (!running) {
            return;
        }
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        if (lastPos == null || lastPos != loc[1]) {
            lastPos = loc[1];
            handler.handleAction(9, lastPos, this);
        }
        looper.postDelayed(this, INTERVAL);
    }
}
