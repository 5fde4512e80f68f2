// Stand-in for Google Play games services' Leaderboard (2013 client API): a leaderboard the app has
// submitted to, named by its id (no configured name or icon), larger scores better.
package com.google.android.gms.games.leaderboard;

import android.net.Uri;

public final class Leaderboard {
    public static final int SCORE_ORDER_LARGER_IS_BETTER = 1;

    private final String mLeaderboardId;

    public Leaderboard(String leaderboardId) {
        mLeaderboardId = leaderboardId;
    }

    public String getLeaderboardId() { return mLeaderboardId; }

    public String getDisplayName() { return mLeaderboardId; }

    public int getScoreOrder() { return SCORE_ORDER_LARGER_IS_BETTER; }

    public Uri getIconImageUri() { return null; }
}
