// Stand-in for Google Play games services' game-load callback (2013 client API).
package com.google.android.gms.games;

public interface OnGamesLoadedListener { void onGamesLoaded(int statusCode, GameBuffer buffer); }
