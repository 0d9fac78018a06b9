// Plain stand-in for Google Play services (not Google's code); it draws nothing.
// The Builder keeps what it is given and build() returns a client holding it. There is no
// connect()/disconnect(): the app builds the client (MapFragment.onCreate) but never connects it,
// and its callbacks are empty, so no callback is ever called.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A final class here, unlike Play services' abstract GoogleApiClient.
 */
public final class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }
    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final List<Api> apis;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;

    private GoogleApiClient(Builder b) {
        apis = Collections.unmodifiableList(new ArrayList<Api>(b.apis));
        callbacks = Collections.unmodifiableList(new ArrayList<ConnectionCallbacks>(b.callbacks));
        failedListeners = Collections.unmodifiableList(new ArrayList<OnConnectionFailedListener>(b.failedListeners));
    }

    // Getters for tests (not part of the real API).
    public List<Api> getApis() { return apis; }
    public List<ConnectionCallbacks> getConnectionCallbacks() { return callbacks; }
    public List<OnConnectionFailedListener> getOnConnectionFailedListeners() { return failedListeners; }

    public static final class Builder {
        private final List<Api> apis = new ArrayList<Api>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

        /**
         * The context is dropped, unlike Play services' Builder, which keeps it for the client it
         * builds.
         */
        public Builder(Context context) {}

        public Builder addApi(Api api) { apis.add(api); return this; }
        public Builder addConnectionCallbacks(ConnectionCallbacks c) { callbacks.add(c); return this; }
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener l) { failedListeners.add(l); return this; }

        public GoogleApiClient build() { return new GoogleApiClient(this); }
    }
}
