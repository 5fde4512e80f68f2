// Stand-in for Google Play games services' sign-out callback (2013 client API).
package com.google.android.gms.games;

public interface OnSignOutCompleteListener { void onSignOutComplete(); }
