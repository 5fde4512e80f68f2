// Stand-in for Google Play games services' leaderboard-metadata callback (2013 client API).
package com.google.android.gms.games.leaderboard;

public interface OnLeaderboardMetadataLoadedListener { void onLeaderboardMetadataLoaded(int statusCode, LeaderboardBuffer leaderboards); }
