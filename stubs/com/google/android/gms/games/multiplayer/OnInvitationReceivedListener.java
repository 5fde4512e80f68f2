// Stand-in for Google Play games services' invitation callback (2013 client API).
package com.google.android.gms.games.multiplayer;

public interface OnInvitationReceivedListener { void onInvitationReceived(Invitation invitation); }
