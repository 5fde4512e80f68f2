// Stand-in for Google Play games services' invitation-load callback (2013 client API).
package com.google.android.gms.games.multiplayer;

public interface OnInvitationsLoadedListener { void onInvitationsLoaded(int statusCode, InvitationBuffer buffer); }
