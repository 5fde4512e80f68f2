// Stand-in for Google Play games services' achievement-update callback (2013 client API).
package com.google.android.gms.games.achievement;

public interface OnAchievementUpdatedListener { void onAchievementUpdated(int statusCode, String achievementId); }
