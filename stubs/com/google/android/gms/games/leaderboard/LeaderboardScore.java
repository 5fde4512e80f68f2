// Stand-in for Google Play games services' LeaderboardScore (2013 client API).
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

public final class LeaderboardScore {
    private final long mRank;
    private final long mRawScore;
    private final long mTimestampMillis;
    private final Player mScoreHolder;

    public LeaderboardScore(long rank, long rawScore, long timestampMillis, Player scoreHolder) {
        mRank = rank;
        mRawScore = rawScore;
        mTimestampMillis = timestampMillis;
        mScoreHolder = scoreHolder;
    }

    public long getRank() { return mRank; }

    public String getDisplayRank() { return String.valueOf(mRank); }

    public long getRawScore() { return mRawScore; }

    /**
     * Plain digits, unlike the real class, which formats the score per leaderboard settings.
     */
    public String getDisplayScore() { return String.valueOf(mRawScore); }

    public long getTimestampMillis() { return mTimestampMillis; }

    public Player getScoreHolder() { return mScoreHolder; }
}
