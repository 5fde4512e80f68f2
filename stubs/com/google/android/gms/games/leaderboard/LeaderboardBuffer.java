// Stand-in for Google Play games services' LeaderboardBuffer (2013 client API).
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

public final class LeaderboardBuffer extends DataBuffer<Leaderboard> { public LeaderboardBuffer(List<Leaderboard> items) { super(items); } }
