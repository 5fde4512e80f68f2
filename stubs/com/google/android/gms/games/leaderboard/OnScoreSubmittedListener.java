// Stand-in for Google Play games services' score-submission callback (2013 client API).
package com.google.android.gms.games.leaderboard;

public interface OnScoreSubmittedListener { void onScoreSubmitted(int statusCode, SubmitScoreResult result); }
