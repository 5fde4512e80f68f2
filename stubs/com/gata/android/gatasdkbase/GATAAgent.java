/*
 * Stand-in for the GATA analytics SDK's agent (not served anywhere): logs each call, as
 * "<method>(<arguments>)", under the tag "GATA"; nothing is sent.
 */
package com.gata.android.gatasdkbase;

import android.content.Context;
import android.util.Log;

public class GATAAgent {
    static void record(String method, Object... args) {
        StringBuilder call = new StringBuilder(method).append('(');
        for (int i = 0; i < args.length; i++) {
            call.append(i == 0 ? "" : ", ").append(args[i]);
        }
        call.append(')');
        Log.i("GATA", call.toString());
    }

    public static void initGATA(Context context, GATAConstant.GATACountry country) {
        record("initGATA", country);
    }

    public static void onStart() {
        record("onStart");
    }

    public static void onResume() {
        record("onResume");
    }

    public static void onPause() {
        record("onPause");
    }

    public static void onStop() {
        record("onStop");
    }

    public static void onDestroy() {
        record("onDestroy");
    }

    public static void registDeviceToken(String deviceToken) {
        record("registDeviceToken", deviceToken);
    }

    public static void gaeaLogin(String gaeaId) {
        record("gaeaLogin", gaeaId);
    }

    public static void roleCreate(String accountId, String serverId) {
        record("roleCreate", accountId, serverId);
    }

    public static void roleLogin(String accountId, String serverId, int level) {
        record("roleLogin", accountId, serverId, level);
    }

    public static void roleLogout() {
        record("roleLogout");
    }

    public static void setLevel(int level) {
        record("setLevel", level);
    }

    public static void setEvent(String event) {
        record("setEvent", event);
    }

    public static void setEvent(String event, String content) {
        record("setEvent", event, content);
    }
}
