// Stand-in for Google Play games services' Game (2013 client API): the app itself, counted from what it
// submitted; no images or categories.
package com.google.android.gms.games;

import android.net.Uri;

public final class Game {
    private final String mApplicationId;
    private final String mDisplayName;
    private final int mAchievementTotalCount;
    private final int mLeaderboardCount;

    public Game(String applicationId, String displayName, int achievementTotalCount, int leaderboardCount) {
        mApplicationId = applicationId;
        mDisplayName = displayName;
        mAchievementTotalCount = achievementTotalCount;
        mLeaderboardCount = leaderboardCount;
    }

    public String getApplicationId() { return mApplicationId; }

    public String getDisplayName() { return mDisplayName; }

    /**
     * Description, developer, categories and images are fixed as empty or null in this stub, where
     * the real Game gives what was set up for the game.
     */
    public String getDescription() { return ""; }

    public String getDeveloperName() { return ""; }

    public int getAchievementTotalCount() { return mAchievementTotalCount; }

    public int getLeaderboardCount() { return mLeaderboardCount; }

    public String getPrimaryCategory() { return null; }

    public String getSecondaryCategory() { return null; }

    public boolean isPlayEnabledGame() { return true; }

    public Uri getFeaturedImageUri() { return null; }

    public Uri getHiResImageUri() { return null; }

    public Uri getIconImageUri() { return null; }
}
