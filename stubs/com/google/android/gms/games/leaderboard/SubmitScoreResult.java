// Stand-in for Google Play games services' SubmitScoreResult (2013 client API): per time span
// (daily, weekly, all time) the player's best score after a submission.
package com.google.android.gms.games.leaderboard;

public final class SubmitScoreResult {
    private final int mStatusCode;
    private final String mLeaderboardId;
    private final String mPlayerId;
    private final Result[] mResults;

    public SubmitScoreResult(int statusCode, String leaderboardId, String playerId, Result[] results) {
        mStatusCode = statusCode;
        mLeaderboardId = leaderboardId;
        mPlayerId = playerId;
        mResults = results;
    }

    public int getStatusCode() { return mStatusCode; }

    public String getLeaderboardId() { return mLeaderboardId; }

    public String getPlayerId() { return mPlayerId; }

    public Result getScoreResult(int timeSpan) {
        return timeSpan >= 0 && timeSpan < mResults.length ? mResults[timeSpan] : null;
    }

    public static final class Result {
        public final long rawScore;
        public final String formattedScore;
        public final boolean newBest;

        public Result(long rawScore, String formattedScore, boolean newBest) {
            this.rawScore = rawScore;
            this.formattedScore = formattedScore;
            this.newBest = newBest;
        }
    }
}
