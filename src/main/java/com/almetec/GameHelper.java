/*
 * Manages sign-in to Google Play game services for a Unity game and exposes the games client's
 * features as plain methods. setup builds the clients named in a CLIENT_* bitmask.
 * startConnections then connects them one at a time in the order games, plus, appstate, and each
 * onConnected advances through connectNextClient until succeedSignIn runs. A failure is either
 * reported straight to the listener or, for a user-started sign-in, resolved through an activity
 * whose result must come back through onActivityResult. The Do* and Get* methods act only while
 * the games client is connected, mostly posting work to the Unity activity's UI thread and routing
 * asynchronous results to UnityHelper's shared instance.
 */
package com.almetec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;

import com.google.android.gms.appstate.AppStateClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.OnSignOutCompleteListener;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.plus.PlusClient;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Helper class for Google Play Game Services.
 */
public class GameHelper implements
        GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener, OnSignOutCompleteListener {
    // Public Constants

    // Client asked to create with just the GamesClient
    public static final int CLIENT_GAMES = 0x01;

    /** Client asked to create with just the PlusClient */
    public static final int CLIENT_PLUS = 0x02;

    /** Client asked to create with just the AppStateClient */
    public static final int CLIENT_APPSTATE = 0x04;

    /** No clients. */
    public static final int CLIENT_NONE = 0x00;

    /** Create all clients. */
    public static final int CLIENT_ALL = CLIENT_GAMES | CLIENT_PLUS | CLIENT_APPSTATE;

    /** Request code used when starting a connection result resolution. */
    static final int RC_RESOLVE = 9001;

    static final int RC_UNUSED = 9002;

    /** The Activity we are bound to. */
    Activity mActivity = null;

    /** The Google Play Game Services GamesClient. */
    GamesClient mGamesClient = null;

    /** The Google Plus client. */
    PlusClient mPlusClient = null;

    /** The AppState Client */
    AppStateClient mAppStateClient = null;

    /** An internal list of the scopes that we are requesting. */
    String[] mScopes;

    /** Requested clients (as a bitmask of CLIENT_* values). */
    int mRequestedClients = CLIENT_NONE;

    /** Client(s) currently connected (as a bitmask). */
    int mConnectedClients = CLIENT_NONE;

    /** The client that is currently connecting. */
    int mClientCurrentlyConnecting = CLIENT_NONE;

    /** The ProgressDialog we use while signing in. */
    ProgressDialog mProgressDialog = null;

    /** Whether to automatically try to sign in on onStart(). Set to false when the
        sign-in process fails or the user explicitly signs out, and back to true when the
        user initiates the sign in process. */
    boolean mAutoSignIn = true;

    /** Invitation ID received from sign in callbacks. */
    String mInvitationId;

    /** Whether the user initiated the sign-in. */
    boolean mUserInitiatedSignIn = false;

    /** Stores the error that happened during sign-in. */
    ConnectionResult mConnectionResult = null;

    /** Whether sign-in failed with an error. */
    boolean mSignInError = false;

    /** Whether we are waiting for the result of a resolution activity. */
    boolean mExpectingActivityResult = false;

    /** Are we currently signed in? */
    boolean mSignedIn = false;

    /** Set to true to enable debug output. */
    boolean mDebugLog = false;

    /** Tag used for debug log messages. */
    String mDebugTag = "BaseGameActivity";

    /** This message is displayed on the sign in dialog when initial sign in is occurring. */
    String mSigningInMessage = "Signing in with Google...";

    /** This message is displayed on the sign in dialog when sign out is occurring. */
    String mSigningOutMessage = "Signing out...";

    /** This message is provided when an "unknown error" occurs and we cannot determine the cause. */
    String mUnknownErrorMessage = "Unknown error";

    /** Listener notified about the sign-in result. */
    GameHelperListener mListener = null;

    /**
     * Only stores the activity. No client exists until setup runs, so until then the client
     * getters throw and the Do* methods find a null mGamesClient and do nothing.
     */
    public GameHelper(Activity activity) {
        mActivity = activity;
    }

    /**
     * Always returns 1 and reads or changes no state.
     */
    public static int GetTestInt() {
        return 1;
    }

    public void setSigningInMessage(String message) {
        mSigningInMessage = message;
    }

    public void setSigningOutMessage(String message) {
        mSigningOutMessage = message;
    }

    /**
     * mUnknownErrorMessage is read by the fallback branch of getErrorDialog, which is used when
     * building the normal error dialog throws.
     */
    public void setUnknownErrorMessage(String message) {
        mUnknownErrorMessage = message;
    }

    /**
     * Shortcut that requests only the games client, so mScopes holds just the games scope and only
     * mGamesClient is built.
     */
    public void setup(GameHelperListener listener) {
        setup(listener, CLIENT_GAMES);
    }

    /**
     * Must run before onStart or beginUserInitiatedSignIn, because connectNextClient reads
     * mRequestedClients and the client fields filled here. Bits outside CLIENT_ALL are still
     * stored in mRequestedClients but build no client.
     */
    public void setup(GameHelperListener listener, int clientsToUse) {
        mListener = listener;
        mRequestedClients = clientsToUse;
        // Scopes are gathered in the same games, plus, appstate order that getScopes uses. For
        // CLIENT_GAMES | CLIENT_PLUS the array has two entries, with the games scope first.
        Vector<String> scopesVector = new Vector<String>();

        if ((clientsToUse & CLIENT_GAMES) != 0) {
            scopesVector.add("https://www.googleapis.com/auth/games");
        }

        if ((clientsToUse & CLIENT_PLUS) != 0) {
            scopesVector.add("https://www.googleapis.com/auth/plus.login");
        }

        if ((clientsToUse & CLIENT_APPSTATE) != 0) {
            scopesVector.add("https://www.googleapis.com/auth/appstate");
        }

        // Every client is configured with the whole scope array, not just its own scope, so each
        // one carries all requested scopes.
        mScopes = new String[scopesVector.size()];
        scopesVector.copyInto(mScopes);

        // Clients are built only for requested bits. The fields of unrequested clients stay null,
        // so their getters throw and the null checks throughout this class skip them.
        if ((clientsToUse & CLIENT_GAMES) != 0) {
            debugLog("onCreate: creating GamesClient");
            // The helper is passed as both connection callback and failure listener, which is how
            // onConnected and onConnectionFailed receive events from every client built here.
            GamesClient.Builder builder = new GamesClient.Builder(getContext(), this, this);
            // Popups shown by the games client appear at the top centre of the screen.
            // SetGravityForPopups can change this later, but only while the client is connected.
            builder.setGravityForPopups(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            builder.setScopes(mScopes);
            mGamesClient = builder.create();
        }

        if ((clientsToUse & CLIENT_PLUS) != 0) {
            debugLog("onCreate: creating GamesPlusClient");
            PlusClient.Builder builder = new PlusClient.Builder(getContext(), this, this);
            builder.setScopes(mScopes);
            mPlusClient = builder.build();
        }

        if ((clientsToUse & CLIENT_APPSTATE) != 0) {
            debugLog("onCreate: creating AppStateClient");
            AppStateClient.Builder builder = new AppStateClient.Builder(getContext(), this, this);
            builder.setScopes(mScopes);
            mAppStateClient = builder.create();
        }
    }

    /**
     * Throws instead of returning null, so a caller that did not request CLIENT_GAMES in setup
     * fails at once rather than later. The other two getters follow the same rule for their own
     * bits.
     */
    public GamesClient getGamesClient() {
        if (mGamesClient == null) {
            throw new IllegalStateException("No GamesClient. Did you request it at setup?");
        }

        return mGamesClient;
    }

    public AppStateClient getAppStateClient() {
        if (mAppStateClient == null) {
            throw new IllegalStateException("No AppStateClient. Did you request it at setup?");
        }

        return mAppStateClient;
    }

    public PlusClient getPlusClient() {
        if (mPlusClient == null) {
            throw new IllegalStateException("No PlusClient. Did you request it at setup?");
        }

        return mPlusClient;
    }

    /**
     * True only from succeedSignIn until the next signOut, onStop, onConnectionFailed or
     * onDisconnected, each of which sets the flag back to false.
     */
    public boolean isSignedIn() {
        return mSignedIn;
    }

    public boolean hasSignInError() {
        return mSignInError;
    }

    /**
     * Returns the stored ConnectionResult only after giveUp has set mSignInError. A failure
     * reported without giving up, such as an automatic sign-in failing in onConnectionFailed,
     * yields null here even though mConnectionResult is set.
     */
    public ConnectionResult getSignInError() {
        return mSignInError ? mConnectionResult : null;
    }

    /**
     * Call from the activity's onStart. The activity reference is replaced each time because
     * onStop clears it. No connection is started while a resolution activity is open, since
     * onActivityResult reconnects the current client. None is started either after a sign-out,
     * giveUp or onDisconnected, because each of these leaves mAutoSignIn false.
     */
    public void onStart(Activity act) {
        mActivity = act;
        debugLog("onStart.");

        if (mExpectingActivityResult) {
            debugLog("onStart: won't connect because we're expecting activity result.");
        } else if (!mAutoSignIn) {
            debugLog("onStart: not signing in because user specifically signed out.");
        } else {
            debugLog("onStart: connecting clients.");
            startConnections();
        }
    }

    /**
     * Disconnects every connected client and drops the activity, so getContext returns null until
     * onStart or SetContext supplies a new one. mAutoSignIn is left unchanged, so the next onStart
     * reconnects unless the user signed out.
     */
    public void onStop() {
        debugLog("onStop: disconnecting clients.");

        // This call handles disconnecting all our clients.
        killConnections(CLIENT_ALL);
        // These flags are cleared because the clients were just disconnected. mConnectionResult
        // and mAutoSignIn are kept, so beginUserInitiatedSignIn can still resume a stored failure
        // later.
        mSignedIn = false;
        mSignInError = false;
        dismissDialog();
        mProgressDialog = null;
        mActivity = null;
    }

    // Utility method to show an alert popup.
    public void showAlert(String title, String message) {
        (new AlertDialog.Builder(getContext())).setTitle(title).setMessage(message)
                .setNeutralButton(android.R.string.ok, null).create().show();
    }

    /**
     * Builds the dialog from getContext, so it relies on an activity set by the constructor,
     * onStart or SetContext.
     */
    public void showAlert(String message) {
        (new AlertDialog.Builder(getContext())).setMessage(message)
                .setNeutralButton(android.R.string.ok, null).create().show();
    }

    /**
     * Set only from the connection hint in onConnected, and reset to null by startConnections and
     * onDisconnected. DoJoinRoom reads it as the invitation to accept.
     */
    public String getInvitationId() {
        return mInvitationId;
    }

    /**
     * SetDebug changes only the flag and keeps whatever tag was last set here.
     */
    public void enableDebugLog(boolean enabled, String tag) {
        mDebugLog = enabled;
        mDebugTag = tag;
    }

    /**
     * Rebuilds the list from mRequestedClients rather than from mScopes, as one space-separated
     * string. With CLIENT_GAMES | CLIENT_APPSTATE the result is the oauth2: prefix, the games
     * scope, a space and the appstate scope. With no client requested, addToScope is never called
     * and the result is empty.
     */
    public String getScopes() {
        StringBuilder scopeStringBuilder = new StringBuilder();
        int clientsToUse = mRequestedClients;

        if ((clientsToUse & CLIENT_GAMES) != 0) {
            addToScope(scopeStringBuilder, "https://www.googleapis.com/auth/games");
        }

        if ((clientsToUse & CLIENT_PLUS) != 0) {
            addToScope(scopeStringBuilder, "https://www.googleapis.com/auth/plus.login");
        }

        if ((clientsToUse & CLIENT_APPSTATE) != 0) {
            addToScope(scopeStringBuilder, "https://www.googleapis.com/auth/appstate");
        }

        return scopeStringBuilder.toString();
    }

    /**
     * Sign-out is split. The plus account and the other clients are dropped here at once, while
     * the games client stays connected until its asynchronous sign-out reports back in
     * onSignOutComplete. mAutoSignIn becomes false so a later onStart does not sign the user
     * straight back in.
     */
    public void signOut() {
        // Clear some flags
        mConnectionResult = null;

        mAutoSignIn = false;
        mSignedIn = false;
        mSignInError = false;

        // Sign out from plus
        if (mPlusClient != null && mPlusClient.isConnected()) {
            // The account is cleared while the plus client is still connected; the killConnections
            // call below disconnects it afterwards.
            mPlusClient.clearDefaultAccount();
        }

        // Sign out from game
        if (mGamesClient != null && mGamesClient.isConnected()) {
            showProgressDialog(false);
            // Passes this helper as the listener, so onSignOutComplete runs once the games
            // sign-out finishes and disconnects the games client there.
            mGamesClient.signOut(this);
        }

        // The games client is disconnected in onSignOutComplete(), so only the other clients are killed here.
        killConnections(CLIENT_ALL & ~CLIENT_GAMES);

        // Unity is told of the sign-out straight away, before the games client has finished
        // signing out and disconnecting.
        UnityHelper.GetInstance().onSignedOut();
    }

    /**
     * Only RC_RESOLVE is handled; results for other request codes, including the 0 used by
     * DoShowIntent, are ignored. On RESULT_OK the client that failed is connected again, because
     * mClientCurrentlyConnecting still names it. Any other response gives up, which shows the
     * error dialog for the stored result.
     */
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        if (requestCode == RC_RESOLVE) {
            mExpectingActivityResult = false;
            debugLog("onActivityResult, req " + requestCode + " response " + responseCode);

            if (responseCode == Activity.RESULT_OK) {
                debugLog("responseCode == RESULT_OK. So connecting.");
                connectCurrentClient();
            } else {
                debugLog("responseCode != RESULT_OK, so not reconnecting.");
                giveUp();
            }
        }
    }

    // Call when the sign-in button is clicked.
    public void beginUserInitiatedSignIn() {
        // Does nothing if already signed in. Otherwise it re-enables auto sign-in and checks that
        // Google Play services can be used before any client is touched.
        if (mSignedIn) {
        } else {
            mAutoSignIn = true;

            int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getContext());
            debugLog("isGooglePlayServicesAvailable returned " + result);

            // For any result other than SUCCESS, the error dialog is shown and the listener is
            // told of the failure without any connection attempt. In that case
            // mUserInitiatedSignIn is not set.
            if (result != ConnectionResult.SUCCESS) {
                debugLog("Google Play services not available. Show error dialog.");

                Dialog dialog = getErrorDialog(result);
                dialog.show();

                if (mListener != null) {
                    mListener.onSignInFailed();
                }

                // Stop forwarding connection callbacks to UnityHelper.
                if (mGamesClient != null && mGamesClient.isConnected()) {
                    mGamesClient.unregisterConnectionCallbacks(UnityHelper.GetInstance());
                    mGamesClient.unregisterConnectionFailedListener(UnityHelper.GetInstance());
                }

                return;
            }

            // Google Play services is available
            mUserInitiatedSignIn = true;

            // mConnectionResult is set only by onConnectionFailed and cleared by signOut and
            // onDisconnected. This branch therefore resumes the stored failure of the client named
            // by mClientCurrentlyConnecting instead of starting again from the games client.
            if (mConnectionResult != null) {
                // We have a pending connection result from a previous failure, so start with that.
                debugLog("beginUserInitiatedSignIn: continuing pending sign-in flow.");
                showProgressDialog(true);
                resolveConnectionResult();
            } else {
                // We don't have a pending connection result, so start anew.
                debugLog("beginUserInitiatedSignIn: starting new sign-in flow.");
                startConnections();
            }
        }
    }

    /**
     * Returns null after onStop until an activity is supplied again. Every dialog builder in this
     * class uses this value as its context.
     */
    public Context getContext() {
        return mActivity;
    }

    // Adds a scope to a scope string.
    // For example, given scopeStringBuilder containing "oauth2:foo bar", adding a scope "baz"
    // will result in "oauth2:foo bar baz".
    void addToScope(StringBuilder scopeStringBuilder, String scope) {
        // The first scope gets the prefix and each later one a separating space, so the string
        // never has a leading or trailing space.
        if (scopeStringBuilder.length() == 0) {
            scopeStringBuilder.append("oauth2:");
        } else {
            scopeStringBuilder.append(" ");
        }

        scopeStringBuilder.append(scope);
    }

    /**
     * Resetting mConnectedClients makes connectNextClient start again from the games client, even
     * if some clients are still connected. Any invitation from an earlier connection is discarded.
     */
    void startConnections() {
        mConnectedClients = CLIENT_NONE;
        mInvitationId = null;

        connectNextClient();
    }

    // No progress dialog is shown at the moment.
    void showProgressDialog(boolean a_ConnectingGameServices) {
    }

    /**
     * Accepts a null dialog, so it can run on every exit path even when no dialog was shown, and
     * it always leaves the field null.
     */
    void dismissDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

        mProgressDialog = null;
    }

    // Connects the next requested client that isn't connected yet, or finishes sign-in when all are connected.
    void connectNextClient() {
        // Pending clients are those requested but not yet recorded as connected. For example, with
        // mRequestedClients 0x07 and mConnectedClients 0x01, pending is 0x06 and the plus client
        // is next. Once plus and appstate are recorded, pending is 0 and sign-in succeeds.
        int pendingClients = mRequestedClients & ~mConnectedClients;

        if (pendingClients == CLIENT_NONE) {
            debugLog("All clients now connected. Sign-in successful.");
            succeedSignIn();
        } else {
            showProgressDialog(true);

            // The chain picks the first pending bit in the order games, plus, appstate, so clients
            // connect one at a time in that order. A requested bit with no built client, such as
            // 0x08 passed to setup, reaches the AssertionError.
            if (mGamesClient != null && (pendingClients & CLIENT_GAMES) != 0) {
                debugLog("Connecting GamesClient.");
                mClientCurrentlyConnecting = CLIENT_GAMES;
            } else if ((mPlusClient != null) && (pendingClients & CLIENT_PLUS) != 0) {
                debugLog("Connecting PlusClient.");
                mClientCurrentlyConnecting = CLIENT_PLUS;
            } else if ((mAppStateClient != null) && (pendingClients & CLIENT_APPSTATE) != 0) {
                debugLog("Connecting AppStateClient.");
                mClientCurrentlyConnecting = CLIENT_APPSTATE;
            } else {
                // Clients are pending but none of them can be connected.
                throw new AssertionError("Not all clients connected, yet no one is next. R=" +
                        mRequestedClients + ", C=" + mConnectedClients);
            }

            // The choice is stored in mClientCurrentlyConnecting first, because onConnected,
            // onActivityResult and the SendIntentException retry all use it to know which client a
            // callback concerns.
            connectCurrentClient();
        }
    }

    // Connects the client that's currently connecting.
    void connectCurrentClient() {
        // For CLIENT_NONE or any value not listed, no case matches and nothing is connected.
        switch (mClientCurrentlyConnecting) {
            case CLIENT_GAMES:
                mGamesClient.connect();

                break;

            case CLIENT_PLUS:
                mPlusClient.connect();

                break;

            case CLIENT_APPSTATE:
                mAppStateClient.connect();

                break;
        }
    }

    // Disconnects all clients specified by whatClients (bitmask of CLIENT_* values)
    void killConnections(int whatClients) {
        // Bits of clients that are not connected, including a client that is still connecting, are
        // left unchanged in mConnectedClients.
        if (((whatClients & CLIENT_GAMES) != 0) && (mGamesClient != null) &&
                mGamesClient.isConnected()) {
            mConnectedClients &= ~CLIENT_GAMES;
            mGamesClient.disconnect();
        }

        if (((whatClients & CLIENT_PLUS) != 0) && (mPlusClient != null) &&
                mPlusClient.isConnected()) {
            mConnectedClients &= ~CLIENT_PLUS;
            mPlusClient.disconnect();
        }

        if (((whatClients & CLIENT_APPSTATE) != 0) && (mAppStateClient != null) &&
                mAppStateClient.isConnected()) {
            mConnectedClients &= ~CLIENT_APPSTATE;
            mAppStateClient.disconnect();
        }
    }

    // Reconnects all connected clients specified by whatClients (bitmask of CLIENT_* values)
    public void reconnectClients(int whatClients) {
        // Only clients that are already connected are reconnected; other clients named in
        // whatClients are skipped.
        showProgressDialog(true);

        if (((whatClients & CLIENT_GAMES) != 0) && (mGamesClient != null) &&
                mGamesClient.isConnected()) {
            mConnectedClients &= ~CLIENT_GAMES;
            mGamesClient.reconnect();
        }

        if (((whatClients & CLIENT_APPSTATE) != 0) && (mAppStateClient != null) &&
                mAppStateClient.isConnected()) {
            mConnectedClients &= ~CLIENT_APPSTATE;
            mAppStateClient.reconnect();
        }

        // The plus client is reconnected by disconnecting and connecting again.
        if (((whatClients & CLIENT_PLUS) != 0) && (mPlusClient != null) &&
                mPlusClient.isConnected()) {
            // Clearing the bit makes connectNextClient see this client as pending again. The plus
            // client is disconnected and connected again rather than reconnected through a single
            // call.
            mConnectedClients &= ~CLIENT_PLUS;
            mPlusClient.disconnect();
            mPlusClient.connect();
        }
    }

    /**
     * Called by whichever client just connected. The bit recorded is mClientCurrentlyConnecting,
     * which is why only one client may be connecting at a time. It then moves on to the next
     * pending client or to succeedSignIn.
     */
    public void onConnected(Bundle connectionHint) {
        debugLog("onConnected: connected! client=" + mClientCurrentlyConnecting);
        mConnectedClients |= mClientCurrentlyConnecting;

        // if this was the games client, check for an invitation
        if (mClientCurrentlyConnecting == CLIENT_GAMES && connectionHint != null) {
            debugLog("onConnected: connection hint provided. Checking for invite.");
            // The invitation is looked up in the hint only when the games client connects. Only an
            // invitation with a non-null ID replaces mInvitationId; otherwise the field keeps its
            // current value.
            Invitation inv = connectionHint.getParcelable("invitation");

            if (inv != null && inv.getInvitationId() != null) {
                // retrieve and cache the invitation id for future use
                debugLog("onConnected: connection hint has a room invite!");
                mInvitationId = inv.getInvitationId();
                debugLog("Invitation ID: " + mInvitationId);
            }
        }

        connectNextClient();
    }

    /**
     * Marks sign-in complete and re-enables auto sign-in so the next onStart reconnects. The
     * listener is notified before UnityHelper is registered with the games client.
     */
    void succeedSignIn() {
        debugLog("All requested clients connected. Sign-in succeeded!");
        mSignedIn = true;
        mSignInError = false;
        mAutoSignIn = true;

        dismissDialog();

        if (mListener != null) {
            mListener.onSignInSucceeded();
        }

        // Forward the games client's connection callbacks to UnityHelper.
        if (mGamesClient != null && mGamesClient.isConnected()) {
            // From here on, UnityHelper receives the games client's own connection callbacks, so
            // later disconnects and failures reach it directly as well as through this helper.
            mGamesClient.registerConnectionCallbacks(UnityHelper.GetInstance());
            mGamesClient.registerConnectionFailedListener(UnityHelper.GetInstance());
        }
    }

    /**
     * A failure from any client lands here. The result is kept so that beginUserInitiatedSignIn
     * and getSignInError can use it later.
     */
    public void onConnectionFailed(ConnectionResult result) {
        // save connection result for later reference
        mConnectionResult = result;
        mSignedIn = false;

        debugLog("onConnectionFailed: result " + result.getErrorCode());

        dismissDialog();

        if (!mUserInitiatedSignIn) {
            // If the user didn't initiate the sign-in, we don't try to resolve the connection result.
            debugLog("onConnectionFailed: since user didn't initiate sign-in, failing now.");
            mConnectionResult = result;

            if (mListener != null) {
                mListener.onSignInFailed();
            }

            // Stop forwarding connection callbacks to UnityHelper.
            if (mGamesClient != null && mGamesClient.isConnected()) {
                mGamesClient.unregisterConnectionCallbacks(UnityHelper.GetInstance());
                mGamesClient.unregisterConnectionFailedListener(UnityHelper.GetInstance());
            }

            return;
        }

        debugLog("onConnectionFailed: since user initiated sign-in, trying to resolve problem.");
        resolveConnectionResult();
    }

    /**
     * Requires mConnectionResult to be set, which both callers ensure. A resolvable result opens
     * the resolution activity with RC_RESOLVE, so its outcome returns through onActivityResult. A
     * result without a resolution ends in giveUp.
     */
    void resolveConnectionResult() {
        // Try to resolve the problem
        debugLog("resolveConnectionResult: trying to resolve result: " + mConnectionResult);

        if (mConnectionResult.hasResolution()) {
            // This problem can be fixed. So let's try to fix it.
            debugLog("result has resolution. Starting it.");

            try {
                // We're starting an activity, so onStart won't connect until the activity returns
                mExpectingActivityResult = true;

                // Launches from mActivity, so the hosting activity must forward its
                // onActivityResult to this helper for sign-in to continue.
                mConnectionResult.startResolutionForResult(mActivity, RC_RESOLVE);
            } catch (IntentSender.SendIntentException e) {
                // Try connecting again
                debugLog("SendIntentException.");
                // If the intent cannot be sent, the current client is simply connected again. That
                // attempt may fail and come back through onConnectionFailed.
                connectCurrentClient();
            }
        } else {
            // It's not a problem we can solve, so give up and show an error.
            debugLog("resolveConnectionResult: result has no resolution. Giving up.");
            giveUp();
        }
    }

    /**
     * Ends the attempt. mAutoSignIn false stops onStart from retrying, and mSignInError makes
     * getSignInError return the stored result. The dialog text comes from getErrorDialog for the
     * stored error code.
     */
    void giveUp() {
        mSignInError = true;
        mAutoSignIn = false;

        dismissDialog();

        debugLog("giveUp: giving up on connection. " +
                (mConnectionResult == null ? "(no connection result)"
                        : ("Status code: " + mConnectionResult.getErrorCode())));

        if (mConnectionResult != null) {
            Dialog dialog = getErrorDialog(mConnectionResult.getErrorCode());
            dialog.show();

            if (mListener != null) {
                mListener.onSignInFailed();
            }

            // Stop forwarding connection callbacks to UnityHelper.
            if (mGamesClient != null && mGamesClient.isConnected()) {
                mGamesClient.unregisterConnectionCallbacks(UnityHelper.GetInstance());
                mGamesClient.unregisterConnectionFailedListener(UnityHelper.GetInstance());
            }
        } else {
            // shouldn't get here
            Log.e("GameHelper", "giveUp() called with no mConnectionResult");
        }
    }

    /**
     * Clears every sign-in flag, auto sign-in included, so a dropped connection is treated like a
     * sign-out and onStart will not reconnect until the user signs in again. The listener hears it
     * as a failed sign-in.
     */
    public void onDisconnected() {
        debugLog("onDisconnected.");

        mConnectionResult = null;
        mAutoSignIn = false;
        mSignedIn = false;
        mSignInError = false;
        mInvitationId = null;
        mConnectedClients = CLIENT_NONE;

        if (mListener != null) {
            mListener.onSignInFailed();
        }

        // Stop forwarding connection callbacks to UnityHelper.
        if (mGamesClient != null && mGamesClient.isConnected()) {
            mGamesClient.unregisterConnectionCallbacks(UnityHelper.GetInstance());
            mGamesClient.unregisterConnectionFailedListener(UnityHelper.GetInstance());
        }
    }

    /**
     * Maps a ConnectionResult code to a short user message; the longer fullError text goes only to
     * the debug log. For example, NETWORK_ERROR yields the network message under the Sign-in error
     * title. Any exception while building falls back to an untitled dialog showing
     * mUnknownErrorMessage.
     */
    Dialog getErrorDialog(int errorCode) {
        debugLog("Making error dialog for error: " + errorCode);

        try {
            String message;
            String fullError;

            switch (errorCode) {
                case ConnectionResult.SUCCESS:
                    message = "Sign-in successful.";
                    fullError = "SUCCESS";
                    break;

                case ConnectionResult.SERVICE_MISSING:
                    message =
                            "Cannot sign-in. " + "Verify that Google Play services are correctly " +
                                    "installed and try again.";
                    fullError = "SERVICE_MISSING. Google Play services may not be installed on" +
                            " the device.";
                    break;

                case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                    message = "A newer version of Google Play services is required. Please " +
                            "update and try again.";
                    fullError =
                            "SERVICE_VERSION_UPDATE_REQUIRED. Must install newer " + "version of " +
                                    "Google Play services.";
                    break;

                case ConnectionResult.SERVICE_DISABLED:
                    message = "Cannot sign-in. " + "Verify that Google Play services are " +
                            "enabled and try again.";
                    fullError = "SERVICE_DISABLED: Google Play services may have been " +
                            "manually disabled.";
                    break;

                case ConnectionResult.SIGN_IN_REQUIRED:
                    message = "There was an issue with sign-in.";
                    fullError = "SIGN_IN_REQUIRED";
                    break;

                case ConnectionResult.INVALID_ACCOUNT:
                    message = "Invalid account. Try using a different account.";
                    fullError = "INVALID_ACCOUNT";
                    break;

                case ConnectionResult.RESOLUTION_REQUIRED:
                    message =
                            "There was a sign-in issue that could not be " + "resolved.";
                    fullError = "RESOLUTION_REQUIRED: Result resolution is required, " +
                            "but was not performed.";
                    break;

                case ConnectionResult.NETWORK_ERROR:
                    message =
                            "There was a network problem while connecting. Please check " +
                                    "that you are online and try again later.";
                    fullError = "NETWORK_ERROR: check connection, try again.";
                    break;

                case ConnectionResult.INTERNAL_ERROR:
                    message = "Internal error. Please try again later.";
                    fullError = "INTERNAL_ERROR";
                    break;

                case ConnectionResult.SERVICE_INVALID:
                    message =
                            "Cannot sign-in. " + "Verify that Google Play services are " +
                                    "correctly set up and try again.";
                    fullError = "SERVICE_INVALID. Google Play services may need to be " +
                            "reinstalled on device.";
                    break;

                case ConnectionResult.DEVELOPER_ERROR:
                    message = "Application configuration problem.";
                    fullError = "DEVELOPER_ERROR: Check package name, signing certificate, " +
                            "app ID.";
                    break;

                case ConnectionResult.LICENSE_CHECK_FAILED:
                    message = "Cannot verify application license.";
                    fullError = "LICENSE_CHECK_FAILED: app license could not be verified.";
                    break;

                // Codes not listed above get the generic message; only the debug log shows the
                // number.
                default:
                    message = "An unexpected error occurred during sign-in. Try again " +
                            "later.";
                    fullError = "Unexpected error: " + errorCode;
                    break;
            }

            debugLog("ERROR CODE " + errorCode + ": message=" + message + "; details=" + fullError);

            return makeSignInErrorDialog(message);
        } catch (Exception ex) {
            debugLog("Exception trying to make error dialog. Exception: [" + ex.toString() + "].");
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(mUnknownErrorMessage).setNeutralButton(android.R.string.ok, null);
            return builder.create();
        }
    }

    /**
     * Every sign-in error dialog has this fixed title and a single OK button with no listener,
     * which just closes it.
     */
    Dialog makeSignInErrorDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Sign-in error").setMessage(message)
                .setNeutralButton(android.R.string.ok, null);

        return builder.create();
    }

    /**
     * Messages are dropped unless enableDebugLog or SetDebug turned logging on; mDebugTag is used
     * as the log tag.
     */
    void debugLog(String message) {
        if (mDebugLog) {
            Log.d(mDebugTag, message);
        }
    }

    /**
     * Called by the games client after signOut asked it to sign out. signOut does so only when
     * mGamesClient is non-null and connected, and the unchecked field access here relies on that.
     */
    @Override
    public void onSignOutComplete() {
        // Finish disconnecting the games client once sign-out has completed.
        dismissDialog();

        if (mGamesClient.isConnected()){
            mGamesClient.disconnect();
        }
    }

    /**
     * Implemented by the game; setup stores the single listener. onSignInFailed also reports
     * disconnects and the no-services case, not only failed connections.
     */
    public static interface GameHelperListener {
        void onSignInSucceeded();

        void onSignInFailed();
    }

    // Score buffers retrieved from the games client, looked up by index when loading more scores
    private static List<LeaderboardScoreBuffer> m_ScoreBuffersRetrieved = new ArrayList<LeaderboardScoreBuffer>();

    // Returns the score buffer index of this data
    public static int AddNewLeaderboardScoreBuffer(LeaderboardScoreBuffer a_LeaderboardScoreBuffer) {
        // The list is static, so indices are shared by every GameHelper. Entries are only ever
        // appended, so an index once handed out keeps pointing at the same buffer: the first
        // buffer added gets 0, the next gets 1.
        m_ScoreBuffersRetrieved.add(a_LeaderboardScoreBuffer);

        // we want to return the index of this piece of data, so we can find it later
        return m_ScoreBuffersRetrieved.size() - 1;
    }

    /**
     * A negative or out-of-range index returns null instead of throwing, and DoLoadMoreScores
     * treats that as nothing to load.
     */
    public static LeaderboardScoreBuffer GetLeaderboardScoreBuffer(int a_Index) {
        if (m_ScoreBuffersRetrieved != null && a_Index >= 0 && a_Index < m_ScoreBuffersRetrieved.size()) {
            return m_ScoreBuffersRetrieved.get(a_Index);
        } else {
            return null;
        }
    }

    /**
     * Posts to the UI thread of UnityPlayer.currentActivity rather than mActivity. The posted work
     * runs later, so the connection checks inside each Runnable are made when it runs, not when
     * the method is called.
     */
    private void runOnUiThread(Runnable a_Runnable) {
        UnityPlayer.currentActivity.runOnUiThread(a_Runnable);
    }

    public void Initialise(int a_ClientsToInitialise) {
    }

    /**
     * Turns logging on or off while keeping the existing tag. The first line here is logged
     * whatever the flag's value.
     */
    public void SetDebug(boolean a_Debug) {
        Log.d(mDebugTag, "JORDAN SET DEBUG ON");
        mDebugLog = a_Debug;
    }

    public void SetSigningInMessage(String a_SigningInMessage) {
        setSigningInMessage(a_SigningInMessage);
    }

    public void SetSigningOutMessage(String a_SigningOutMessage) {
        setSigningOutMessage(a_SigningOutMessage);
    }

    public void SetUnknownErrorMessage(String a_UnknownErrorMessage) {
        setUnknownErrorMessage(a_UnknownErrorMessage);
    }

    /**
     * Lets Unity set the activity directly. getContext and the resolution launch use this value
     * until the next onStart or onStop replaces it.
     */
    public void SetContext(Activity activity) {
        mActivity = activity;
    }

    /**
     * Runs beginUserInitiatedSignIn on the UI thread instead of the caller's thread, so its
     * dialogs and client connects start there.
     */
    public void DoSignIn() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                beginUserInitiatedSignIn();
            }
        });
    }

    /**
     * signOut runs on the UI thread, so UnityHelper's onSignedOut is also called from there.
     */
    public void DoSignOut() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                signOut();
            }
        });
    }

    /**
     * Returns null rather than throwing when the games client is absent or not connected; the
     * string accessors below follow the same rule.
     */
    public String GetAppId() {
        if (mGamesClient != null && mGamesClient.isConnected()) {
            return mGamesClient.getAppId();
        }

        return null;
    }

    public String GetCurrentAccountName() {
        if (mGamesClient != null && mGamesClient.isConnected()) {
            return mGamesClient.getCurrentAccountName();
        }

        return null;
    }

    /**
     * Same flag as isSignedIn. It can be false while GetIsConnected is true, for example after the
     * games client connects but before the other requested clients finish.
     */
    public boolean GetIsSignedIn() {
        return mSignedIn;
    }

    public boolean GetIsConnected() {
        if (mGamesClient != null) {
            return mGamesClient.isConnected();
        }

        return false;
    }

    /**
     * Looks only at the games client; the state of other requested clients is not considered.
     */
    public boolean GetIsConnecting() {
        if (mGamesClient != null) {
            return mGamesClient.isConnecting();
        }

        return false;
    }

    /**
     * Like most Do* methods, it checks the connection inside the posted Runnable. If the client
     * disconnects before the UI thread runs it, the call is skipped without any notice.
     */
    public void DoClearAllNotifications() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ((mGamesClient != null) && mGamesClient.isConnected()) {
                    mGamesClient.clearAllNotifications();
                }
            }
        });
    }

    /**
     * The public method only forwards to the private Final variant, which takes the argument as a
     * final parameter so the Runnable can capture it. The Do* methods below use the same split.
     */
    public void DoClearNotifications(int a_NotificationTypes) {
        DoClearNotificationsFinal(a_NotificationTypes);
    }

    private void DoClearNotificationsFinal(final int a_NotificationTypes) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ((mGamesClient != null) && mGamesClient.isConnected()) {
                    mGamesClient.clearNotifications(a_NotificationTypes);
                }
            }
        });
    }

    /**
     * Changes popup placement after setup. It takes effect only if the games client is connected
     * when the Runnable runs; otherwise the value is dropped.
     */
    public void SetGravityForPopups(int a_Gravity) {
        SetGravityForPopupsFinal(a_Gravity);
    }

    private void SetGravityForPopupsFinal(final int a_Gravity) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ((mGamesClient != null) && mGamesClient.isConnected()) {
                    mGamesClient.setGravityForPopups(a_Gravity);
                }
            }
        });
    }

    public void SetUseNewPlayerNotificationsFirstParty(boolean a_NewPlayerStyle) {
        SetUseNewPlayerNotificationsFirstPartyFinal(a_NewPlayerStyle);
    }

    private void SetUseNewPlayerNotificationsFirstPartyFinal(boolean a_NewPlayerStyle) {
    }

    /**
     * The game data arrives asynchronously through UnityHelper's callback, not as a return value.
     */
    public void DoLoadGame() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ((mGamesClient != null) && mGamesClient.isConnected()) {
                    mGamesClient.loadGame(UnityHelper.GetInstance());
                }
            }
        });
    }

    public String GetCurrentPlayerId() {
        if (mGamesClient != null && mGamesClient.isConnected()) {
            return mGamesClient.getCurrentPlayerId();
        }
        return null;
    }

    /**
     * Each player accessor fetches the current Player afresh. It returns a default (null, false or
     * -1) when the client is disconnected or has no current player.
     */
    public String GetCurrentPlayerDisplayName() {
        if (mGamesClient != null && mGamesClient.isConnected()) {
            Player player = mGamesClient.getCurrentPlayer();
            if (player != null) {
                return player.getDisplayName();
            }
        }
        return null;
    }

    /**
     * -1 marks that no player was available, so callers can tell it apart from a retrieved
     * timestamp.
     */
    public long GetCurrentPlayerRetrievedTimestamp() {
        if (mGamesClient != null && mGamesClient.isConnected()) {
            Player player = mGamesClient.getCurrentPlayer();
            if (player != null) {
                return player.getRetrievedTimestamp();
            }
        }
        return -1;
    }

    public boolean GetCurrentPlayerHasHiResImage() {
        if (mGamesClient != null && mGamesClient.isConnected()) {
            Player player = mGamesClient.getCurrentPlayer();
            if (player != null) {
                return player.hasHiResImage();
            }
        }
        return false;
    }

    /**
     * Returns only the path part of the image URI, not the full URI string, and null if the player
     * has no such image.
     */
    public String GetCurrentPlayerHiResImagePath() {
        if (mGamesClient != null && mGamesClient.isConnected()) {
            Player player = mGamesClient.getCurrentPlayer();
            if (player != null) {
                Uri hiResImageUri = player.getHiResImageUri();

                if (hiResImageUri != null) {
                    return hiResImageUri.getPath();
                }
            }
        }
        return null;
    }

    public boolean GetCurrentPlayerHasIconImage() {
        if (mGamesClient != null && mGamesClient.isConnected()) {
            Player player = mGamesClient.getCurrentPlayer();
            if (player != null) {
                return player.hasIconImage();
            }
        }
        return false;
    }

    public String GetCurrentPlayerIconImagePath() {
        if (mGamesClient != null && mGamesClient.isConnected()) {
            Player player = mGamesClient.getCurrentPlayer();
            if (player != null) {
                Uri iconImageUri = player.getIconImageUri();

                if (iconImageUri != null) {
                    return iconImageUri.getPath();
                }
            }
        }
        return null;
    }

    public void DoLoadPlayer(String a_PlayerId) {
        DoLoadPlayerFinal(a_PlayerId);
    }

    private void DoLoadPlayerFinal(final String a_PlayerId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mGamesClient != null && mGamesClient.isConnected()) {
                    mGamesClient.loadPlayer(UnityHelper.GetInstance(), a_PlayerId);
                }
            }
        });
    }

    /**
     * The true argument asks for fresh data instead of cached results; the result goes to
     * UnityHelper.
     */
    public void DoLoadLeaderboardMetadata() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mGamesClient != null && mGamesClient.isConnected()) {
                    mGamesClient.loadLeaderboardMetadata(UnityHelper.GetInstance(), true);
                }
            }
        });
    }

    public void DoLoadLeaderboardMetadataSingle(String a_LeaderboardId) {
        DoLoadLeaderboardMetadataSingleFinal(a_LeaderboardId);
    }

    private void DoLoadLeaderboardMetadataSingleFinal(final String a_LeaderboardId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mGamesClient != null && mGamesClient.isConnected()) {
                    mGamesClient.loadLeaderboardMetadata(UnityHelper.GetInstance(), a_LeaderboardId, true);
                }
            }
        });
    }

    /**
     * The plain submit passes no listener, so Unity gets no result. DoSubmitScoreImmediate routes
     * the outcome to UnityHelper instead.
     */
    public void DoSubmitScore(String a_LeaderboardId, long a_Score) {
        DoSubmitScoreFinal(a_LeaderboardId, a_Score);
    }

    private void DoSubmitScoreFinal(final String a_LeaderboardId, final long a_Score) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mGamesClient != null && mGamesClient.isConnected()) {
                    mGamesClient.submitScore(a_LeaderboardId, a_Score);
                }
            }
        });
    }

    public void DoSubmitScoreImmediate(String a_LeaderboardId, long a_Score) {
        DoSubmitScoreImmediateFinal(a_LeaderboardId, a_Score);
    }

    private void DoSubmitScoreImmediateFinal(final String a_LeaderboardId, final long a_Score) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mGamesClient != null && mGamesClient.isConnected()) {
                    mGamesClient.submitScoreImmediate(UnityHelper.GetInstance(), a_LeaderboardId, a_Score);
                }
            }
        });
    }

    /**
     * The span, collection, max-results and reload arguments go to the games client unchecked, so
     * Unity must pass values the library accepts.
     */
    public void DoLoadPlayerCenteredScores(String a_LeaderboardId, int a_Span, int a_LeaderboardCollection, int a_MaxResults, boolean a_ForceReload) {
        DoLoadPlayerCenteredScoresFinal(a_LeaderboardId, a_Span, a_LeaderboardCollection, a_MaxResults, a_ForceReload);
    }

    private void DoLoadPlayerCenteredScoresFinal(final String a_LeaderboardId, final int a_Span, final int a_LeaderboardCollection, final int a_MaxResults, final boolean a_ForceReload) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mGamesClient != null && mGamesClient.isConnected()) {
                    mGamesClient.loadPlayerCenteredScores(UnityHelper.GetInstance(), a_LeaderboardId, a_Span, a_LeaderboardCollection, a_MaxResults, a_ForceReload);
                }
            }
        });
    }

    public void DoLoadTopScores(String a_LeaderboardId, int a_Span, int a_LeaderboardCollection, int a_MaxResults, boolean a_ForceReload) {
        DoLoadTopScoresFinal(a_LeaderboardId, a_Span, a_LeaderboardCollection, a_MaxResults, a_ForceReload);
    }

    private void DoLoadTopScoresFinal(final String a_LeaderboardId, final int a_Span, final int a_LeaderboardCollection, final int a_MaxResults, final boolean a_ForceReload) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mGamesClient != null && mGamesClient.isConnected()) {
                    mGamesClient.loadTopScores(UnityHelper.GetInstance(), a_LeaderboardId, a_Span, a_LeaderboardCollection, a_MaxResults, a_ForceReload);
                }
            }
        });
    }

    /**
     * Looks up the buffer on the calling thread. An unknown index does nothing, and Unity gets no
     * callback.
     */
    public void DoLoadMoreScores(int a_BufferIndex, int a_MaxResults, int a_PageDirection) {
        LeaderboardScoreBuffer buffer = GetLeaderboardScoreBuffer(a_BufferIndex);

        if (buffer != null) {
            DoLoadMoreScoresFinal(buffer, a_MaxResults, a_PageDirection);
        }
    }

    /**
     * The buffer object itself, not the index, is captured, so the lookup made at call time is
     * what the posted load uses.
     */
    private void DoLoadMoreScoresFinal(final LeaderboardScoreBuffer a_Buffer, final int a_MaxResults, final int a_PageDirection) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mGamesClient != null && mGamesClient.isConnected()) {
                    mGamesClient.loadMoreScores(UnityHelper.GetInstance(), a_Buffer, a_MaxResults, a_PageDirection);
                }
            }
        });
    }

    public void DoLoadAchievements() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mGamesClient != null && mGamesClient.isConnected()) {
                    mGamesClient.loadAchievements(UnityHelper.GetInstance(), true);
                }
            }
        });
    }

    /**
     * As with scores, the plain increment reports no result, while the Immediate variant below
     * sends the outcome to UnityHelper.
     */
    public void DoIncrementAchievement(String a_AchievementId, int a_NumSteps) {
        DoIncrementAchievementFinal(a_AchievementId, a_NumSteps);
    }

    private void DoIncrementAchievementFinal(final String a_AchievementId, final int a_NumSteps) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mGamesClient != null && mGamesClient.isConnected()) {
                    mGamesClient.incrementAchievement(a_AchievementId, a_NumSteps);
                }
            }
        });
    }

    public void DoIncrementAchievementImmediate(String a_AchievementId, int a_NumSteps) {
        DoIncrementAchievementImmediateFinal(a_AchievementId, a_NumSteps);
    }

    /**
     * a_NumSteps is passed to the games client unchecked, and the outcome is delivered to
     * UnityHelper.
     */
    private void DoIncrementAchievementImmediateFinal(final String a_AchievementId, final int a_NumSteps) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mGamesClient != null && mGamesClient.isConnected()) {
                    mGamesClient.incrementAchievementImmediate(UnityHelper.GetInstance(), a_AchievementId, a_NumSteps);
                }
            }
        });
    }

    public void DoUnlockAchievement(String a_AchievementId) {
        DoUnlockAchievementFinal(a_AchievementId);
    }

    private void DoUnlockAchievementFinal(final String a_AchievementId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mGamesClient != null && mGamesClient.isConnected()) {
                    mGamesClient.unlockAchievement(a_AchievementId);
                }
            }
        });
    }

    public void DoUnlockAchievementImmediate(String a_AchievementId) {
        DoUnlockAchievementImmediateFinal(a_AchievementId);
    }

    private void DoUnlockAchievementImmediateFinal(final String a_AchievementId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mGamesClient != null && mGamesClient.isConnected()) {
                    mGamesClient.unlockAchievementImmediate(UnityHelper.GetInstance(), a_AchievementId);
                }
            }
        });
    }

    public void DoRevealAchievement(String a_AchievementId) {
        DoRevealAchievementFinal(a_AchievementId);
    }

    private void DoRevealAchievementFinal(final String a_AchievementId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mGamesClient != null && mGamesClient.isConnected()) {
                    mGamesClient.revealAchievement(a_AchievementId);
                }
            }
        });
    }

    public void DoRevealAchievementImmediate(String a_AchievementId) {
        DoRevealAchievementImmediateFinal(a_AchievementId);
    }

    private void DoRevealAchievementImmediateFinal(final String a_AchievementId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mGamesClient != null && mGamesClient.isConnected()) {
                    mGamesClient.revealAchievementImmediate(UnityHelper.GetInstance(), a_AchievementId);
                }
            }
        });
    }

    /**
     * Unlike most Do* methods, this runs on the caller's thread without posting to the UI thread.
     * Invitations then arrive at UnityHelper.
     */
    public void DoRegisterInvitationListener() {
        if (mGamesClient != null && mGamesClient.isConnected()) {
            mGamesClient.registerInvitationListener(UnityHelper.GetInstance());
        }
    }

    public void DoUnregisterInvitationListener() {
        if (mGamesClient != null && mGamesClient.isConnected()) {
            mGamesClient.unregisterInvitationListener();
        }
    }

    /**
     * Builds a room config with UnityHelper as the listener and no other settings; the config is
     * created on the calling thread.
     */
    public void DoCreateRoom() {
        DoCreateRoomFinal(RoomConfig.builder(UnityHelper.GetInstance()).build());
    }

    private void DoCreateRoomFinal(final RoomConfig a_Config) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mGamesClient != null && mGamesClient.isConnected()) {
                    mGamesClient.createRoom(a_Config);
                }
            }
        });
    }

    public void DoDeclineRoomInvitation(String a_InvitationId) {
        DoDeclineRoomInvitationFinal(a_InvitationId);
    }

    private void DoDeclineRoomInvitationFinal(final String a_InvitationId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mGamesClient != null && mGamesClient.isConnected()) {
                    mGamesClient.declineRoomInvitation(a_InvitationId);
                }
            }
        });
    }

    public void DoDismissRoomInvitation(String a_InvitationId) {
        DoDismissRoomInvitationFinal(a_InvitationId);
    }

    private void DoDismissRoomInvitationFinal(final String a_InvitationId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mGamesClient != null && mGamesClient.isConnected()) {
                    mGamesClient.dismissRoomInvitation(a_InvitationId);
                }
            }
        });
    }

    /**
     * Accepts the invitation ID cached by onConnected. If none was received since the last reset,
     * mInvitationId is null when the config is built.
     */
    public void DoJoinRoom() {
        DoJoinRoomFinal(RoomConfig.builder(UnityHelper.GetInstance()).setInvitationIdToAccept(mInvitationId).build());
    }

    private void DoJoinRoomFinal(final RoomConfig a_Config) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mGamesClient != null && mGamesClient.isConnected()) {
                    mGamesClient.joinRoom(a_Config);
                }
            }
        });
    }

    public void DoLeaveRoom(String a_RoomId) {
        DoLeaveRoomFinal(a_RoomId);
    }

    private void DoLeaveRoomFinal(final String a_RoomId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mGamesClient != null && mGamesClient.isConnected()) {
                    mGamesClient.leaveRoom(UnityHelper.GetInstance(), a_RoomId);
                }
            }
        });
    }

    /**
     * Pages of invitable players arrive through UnityHelper; DoLoadMoreInvitablePlayers asks for
     * the following pages.
     */
    public void DoLoadInvitablePlayers(int a_PageSize, boolean a_ForceReload) {
        DoLoadInvitablePlayersFinal(a_PageSize, a_ForceReload);
    }

    private void DoLoadInvitablePlayersFinal(final int a_PageSize, final boolean a_ForceReload) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mGamesClient != null && mGamesClient.isConnected()) {
                    mGamesClient.loadInvitablePlayers(UnityHelper.GetInstance(), a_PageSize, a_ForceReload);
                }
            }
        });
    }

    public void DoLoadMoreInvitablePlayers(int a_PageSize) {
        DoLoadMoreInvitablePlayersFinal(a_PageSize);
    }

    private void DoLoadMoreInvitablePlayersFinal(final int a_PageSize) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mGamesClient != null && mGamesClient.isConnected()) {
                    mGamesClient.loadMoreInvitablePlayers(UnityHelper.GetInstance(), a_PageSize);
                }
            }
        });
    }

    public void DoLoadInvitations() {
        DoLoadInvitationsFinal();
    }

    private void DoLoadInvitationsFinal() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mGamesClient != null && mGamesClient.isConnected()) {
                    mGamesClient.loadInvitations(UnityHelper.GetInstance());
                }
            }
        });
    }

    /**
     * Null intents are ignored. Request code 0 is used, which onActivityResult does not treat as a
     * sign-in resolution.
     */
    private void DoShowIntent(final Intent a_IntentToShow) {
        if (a_IntentToShow != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UnityPlayer.currentActivity.startActivityForResult(a_IntentToShow, 0);
                }
            });
        }
    }

    /**
     * The connection is checked and the intent built on the calling thread; only starting the
     * activity is posted to the UI thread.
     */
    public void DoShowAllLeaderboards() {
        if (mGamesClient != null && mGamesClient.isConnected()) {
            DoShowIntent(mGamesClient.getAllLeaderboardsIntent());
        }
    }

    public void DoShowSingleLeaderboard(String a_LeaderboardId) {
        if (mGamesClient != null && mGamesClient.isConnected()) {
            DoShowIntent(mGamesClient.getLeaderboardIntent(a_LeaderboardId));
        }
    }

    public void DoShowAllAchievements() {
        if (mGamesClient != null && mGamesClient.isConnected()) {
            DoShowIntent(mGamesClient.getAchievementsIntent());
        }
    }

    public void DoShowInvitationInbox() {
        if (mGamesClient != null && mGamesClient.isConnected()) {
            DoShowIntent(mGamesClient.getInvitationInboxIntent());
        }
    }

    /**
     * a_MinParticipantsToStart is passed through to the waiting-room intent unchanged.
     */
    public void DoShowRealTimeWaitingRoom(Room a_Room, int a_MinParticipantsToStart) {
        if (mGamesClient != null && mGamesClient.isConnected()) {
            DoShowIntent(mGamesClient.getRealTimeWaitingRoomIntent(a_Room, a_MinParticipantsToStart));
        }
    }

    public void DoShowSelectPlayers(int a_MinPlayers, int a_MaxPlayers) {
        if (mGamesClient != null && mGamesClient.isConnected()) {
            DoShowIntent(mGamesClient.getSelectPlayersIntent(a_MinPlayers, a_MaxPlayers));
        }
    }

    public void DoShowSettings() {
        if (mGamesClient != null && mGamesClient.isConnected()) {
            DoShowIntent(mGamesClient.getSettingsIntent());
        }
    }
}
