/*
 * Stand-in for the GATA analytics SDK's crash handler (see GATAAgent): logs the base data it is
 * given, like the agent.
 */
package com.gata.android.gatasdkbase;

import android.content.Context;

public class GATACrashHandler {
    private static final GATACrashHandler instance = new GATACrashHandler();

    public static GATACrashHandler getInstance() {
        return instance;
    }

    public void initBaseData(Context context, String log) {
        GATAAgent.record("initBaseData", log);
    }
}
