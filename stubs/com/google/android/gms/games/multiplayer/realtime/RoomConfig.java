// Stand-in for Google Play games services' RoomConfig (2013 client API): whom a room reports to and,
// to join, the invitation accepted.
package com.google.android.gms.games.multiplayer.realtime;

public final class RoomConfig {
    private final RoomUpdateListener mListener;
    private final String mInvitationId;

    private RoomConfig(Builder builder) {
        mListener = builder.mListener;
        mInvitationId = builder.mInvitationId;
    }

    public static Builder builder(RoomUpdateListener listener) {
        return new Builder(listener);
    }

    public RoomUpdateListener getRoomUpdateListener() { return mListener; }

    public String getInvitationId() { return mInvitationId; }

    public static final class Builder {
        private final RoomUpdateListener mListener;
        private String mInvitationId;

        /**
         * A null listener is kept here; the real builder rejects it.
         */
        private Builder(RoomUpdateListener listener) {
            mListener = listener;
        }

        public Builder setInvitationIdToAccept(String invitationId) {
            mInvitationId = invitationId;
            return this;
        }

        public RoomConfig build() {
            return new RoomConfig(this);
        }
    }
}
