// Stand-in for Google Play games services' LeaderboardScoreBuffer (2013 client API): one page of a
// leaderboard's scores.
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

public final class LeaderboardScoreBuffer extends DataBuffer<LeaderboardScore> {
    private final String mLeaderboardId;

    public LeaderboardScoreBuffer(String leaderboardId, List<LeaderboardScore> items) {
        super(items);
        mLeaderboardId = leaderboardId;
    }

    public String getLeaderboardId() { return mLeaderboardId; }
}
