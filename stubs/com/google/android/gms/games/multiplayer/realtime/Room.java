// Stand-in for Google Play games services' real-time Room (2013 client API).
package com.google.android.gms.games.multiplayer.realtime;

public final class Room {
    private final String mRoomId;
    private final String mCreatorId;

    public Room(String roomId, String creatorId) {
        mRoomId = roomId;
        mCreatorId = creatorId;
    }

    public String getRoomId() { return mRoomId; }

    @Override
    public String toString() { return "Room{" + mRoomId + ", creator " + mCreatorId + "}"; }
}
