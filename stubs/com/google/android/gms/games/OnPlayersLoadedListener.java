// Stand-in for Google Play games services' player-load callback (2013 client API).
package com.google.android.gms.games;

public interface OnPlayersLoadedListener { void onPlayersLoaded(int statusCode, PlayerBuffer buffer); }
