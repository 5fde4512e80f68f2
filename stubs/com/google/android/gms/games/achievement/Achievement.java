// Stand-in for Google Play games services' Achievement (2013 client API): one achievement the app has
// touched, as the stand-in service keeps it (no configured names, totals or images).
package com.google.android.gms.games.achievement;

import android.net.Uri;

import com.google.android.gms.games.Player;

public final class Achievement {
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;
    public static final int STATE_HIDDEN = 2;

    private final String mAchievementId;
    private final Player mPlayer;
    public int type = TYPE_STANDARD;
    public int state = STATE_HIDDEN;
    public int currentSteps;
    public long lastUpdatedTimestamp;

    public Achievement(String achievementId, Player player) {
        mAchievementId = achievementId;
        mPlayer = player;
    }

    public String getAchievementId() { return mAchievementId; }

    /**
     * Name is the id and total steps are zero here, where the real Achievement gives the
     * configured name and step total.
     */
    public String getName() { return mAchievementId; }

    public String getDescription() { return ""; }

    public int getType() { return type; }

    public int getState() { return state; }

    public int getCurrentSteps() { return currentSteps; }

    public String getFormattedCurrentSteps() { return String.valueOf(currentSteps); }

    public int getTotalSteps() { return 0; }

    public String getFormattedTotalSteps() { return "0"; }

    public long getLastUpdatedTimestamp() { return lastUpdatedTimestamp; }

    public Uri getRevealedImageUri() { return null; }

    public Uri getUnlockedImageUri() { return null; }

    public Player getPlayer() { return mPlayer; }
}
