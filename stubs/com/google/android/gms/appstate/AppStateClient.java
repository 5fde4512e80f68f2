// Stand-in for Google Play services' AppStateClient (2013 client API; the cloud-save service is not rebuilt).
package com.google.android.gms.appstate;

import android.content.Context;

import com.google.android.gms.common.internal.SignInClient;

public class AppStateClient extends SignInClient {
    AppStateClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        super(context, callbacks, failedListener);
    }

    public static class Builder {
        private final AppStateClient mClient;

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
            mClient = new AppStateClient(context, callbacks, failedListener);
        }

        /**
         * Ignores the scopes; the library's builder keeps them for sign-in.
         */
        public Builder setScopes(String... scopes) {
            return this;
        }

        public AppStateClient create() {
            return mClient;
        }
    }
}
