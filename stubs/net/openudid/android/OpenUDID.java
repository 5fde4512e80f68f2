/*
 * Stand-in for the OpenUDID library (not served by any registry): makes one random id the first
 * time it is synced with a context and keeps it in SharedPreferences, so later syncs give the same
 * id.
 */
package net.openudid.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public class OpenUDID {
    private static final String PREFS_NAME = "openudid_prefs";
    private static final String PREF_KEY = "openudid";
    private static String openUDID = null;

    public static void syncContext(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        openUDID = prefs.getString(PREF_KEY, null);
        if (openUDID == null) {
            openUDID = Long.toHexString(new SecureRandom().nextLong());
            prefs.edit().putString(PREF_KEY, openUDID).apply();
        }
    }

    /** The id, or null before syncContext. */
    public static String getOpenUDIDInContext() {
        return openUDID;
    }
}
