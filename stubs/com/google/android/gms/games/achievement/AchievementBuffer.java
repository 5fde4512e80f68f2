// Stand-in for Google Play games services' AchievementBuffer (2013 client API).
package com.google.android.gms.games.achievement;

import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

public final class AchievementBuffer extends DataBuffer<Achievement> { public AchievementBuffer(List<Achievement> items) { super(items); } }
