// Stand-in for Google Play games services' achievement-load callback (2013 client API).
package com.google.android.gms.games.achievement;

public interface OnAchievementsLoadedListener { void onAchievementsLoaded(int statusCode, AchievementBuffer buffer); }
