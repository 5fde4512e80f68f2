// Stand-in for Google Play games services' Player (2013 client API): the signed-in player; no images.
package com.google.android.gms.games;

import android.net.Uri;

public final class Player {
    private final String mPlayerId;
    private final String mDisplayName;
    private final long mRetrievedTimestamp;

    public Player(String playerId, String displayName, long retrievedTimestamp) {
        mPlayerId = playerId;
        mDisplayName = displayName;
        mRetrievedTimestamp = retrievedTimestamp;
    }

    public String getPlayerId() { return mPlayerId; }

    public String getDisplayName() { return mDisplayName; }

    public long getRetrievedTimestamp() { return mRetrievedTimestamp; }

    /**
     * There are always no images here, where the real Player gives the profile images.
     */
    public boolean hasHiResImage() { return false; }

    public Uri getHiResImageUri() { return null; }

    public boolean hasIconImage() { return false; }

    public Uri getIconImageUri() { return null; }
}
