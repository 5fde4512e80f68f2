// Stand-in for Google Play games services' Invitation (2013 client API); the stand-in has no other
// players, so none is ever made.
package com.google.android.gms.games.multiplayer;

import android.os.Parcelable;

public interface Invitation extends Parcelable { String getInvitationId(); }
