/*
 * Stand-in helper for Google Play services' sign-in clients (2013 client API: GamesClient, PlusClient,
 * AppStateClient share it). connect() answers later on the main looper, as the service does, from the
 * device's state: Play services installed, a network up, a Google account on the device (else
 * SIGN_IN_REQUIRED with the add-account screen as resolution). Removing that account disconnects.
 */
package com.google.android.gms.common.internal;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Success here needs only Play services installed, a network and a Google account on the device,
 * and nothing is sent to a server, where the real client signs in with the service before calling
 * onConnected.
 */
public abstract class SignInClient implements GooglePlayServicesClient, OnAccountsUpdateListener {
    public static final String ACCOUNT_TYPE = "com.google";

    protected final Context mContext;
    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    protected Account mAccount;
    private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();
    private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<OnConnectionFailedListener>();
    private boolean mConnecting;

    protected SignInClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        mContext = context;
        mCallbacks.add(callbacks);
        mFailedListeners.add(failedListener);
    }

    public void connect() {
        if (mConnecting || isConnected()) {
            return;
        }
        mConnecting = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mConnecting) {
                    return;
                }
                mConnecting = false;
                ConnectionResult result = check();
                if (result != null) {
                    for (OnConnectionFailedListener listener : new ArrayList<OnConnectionFailedListener>(mFailedListeners)) {
                        listener.onConnectionFailed(result);
                    }
                    return;
                }
                AccountManager.get(mContext).addOnAccountsUpdatedListener(SignInClient.this, mHandler, false);
                for (ConnectionCallbacks callbacks : new ArrayList<ConnectionCallbacks>(mCallbacks)) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    private ConnectionResult check() {
        int available = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
        if (available != ConnectionResult.SUCCESS) {
            return new ConnectionResult(available, null);
        }
        NetworkInfo network = ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return new ConnectionResult(ConnectionResult.NETWORK_ERROR, null);
        }
        Account[] accounts = AccountManager.get(mContext).getAccountsByType(ACCOUNT_TYPE);
        if (accounts.length == 0) {
            Intent addAccount = new Intent(Settings.ACTION_ADD_ACCOUNT)
                    .putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[] {ACCOUNT_TYPE});
            return new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
                    PendingIntent.getActivity(mContext, 0, addAccount, PendingIntent.FLAG_IMMUTABLE));
        }
        // The first Google account is taken without asking, where the real service has the user
        // pick an account and grant consent, and reports SIGN_IN_REQUIRED until then.
        mAccount = accounts[0];
        return null;
    }

    @Override
    public void onAccountsUpdated(Account[] accounts) {
        if (mAccount != null && !Arrays.asList(accounts).contains(mAccount)) {
            disconnect();
            for (ConnectionCallbacks callbacks : new ArrayList<ConnectionCallbacks>(mCallbacks)) {
                callbacks.onDisconnected();
            }
        }
    }

    public void disconnect() {
        if (mAccount != null) {
            AccountManager.get(mContext).removeOnAccountsUpdatedListener(this);
        }
        mAccount = null;
        mConnecting = false;
    }

    public void reconnect() {
        disconnect();
        connect();
    }

    public boolean isConnected() {
        return mAccount != null;
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
        mCallbacks.add(callbacks);
    }

    public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) {
        mCallbacks.remove(callbacks);
    }

    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        mFailedListeners.add(listener);
    }

    public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        mFailedListeners.remove(listener);
    }
}
