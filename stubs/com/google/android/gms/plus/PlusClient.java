// Stand-in for Google+ sign-in's PlusClient (2013 client API; the sign-in service is not rebuilt).
package com.google.android.gms.plus;

import android.content.Context;

import com.google.android.gms.common.internal.SignInClient;

public class PlusClient extends SignInClient {
    PlusClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        super(context, callbacks, failedListener);
    }

    public void clearDefaultAccount() {
        // Each connect signs in with the device's first Google account: there is no chosen one to forget.
    }

    public static class Builder {
        private final PlusClient mClient;

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
            mClient = new PlusClient(context, callbacks, failedListener);
        }

        public Builder setScopes(String... scopes) {
            return this;
        }

        public PlusClient build() {
            return mClient;
        }
    }
}
