// Stand-in for Google Play services' GoogleApiClient: no registry here serves the real client, and
// the real one needs Play services on the device. It connects when the device has the Play services
// package installed.
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashSet;
import java.util.Set;

/** A client of the Google Play services APIs it was built with. */
public final class GoogleApiClient {
    /** The package of Google Play services on the device. */
    private static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    private final Context context;
    private final Set<Api> apis;
    private boolean connected;

    private GoogleApiClient(Context context, Set<Api> apis) {
        this.context = context;
        this.apis = apis;
    }

    public Context getContext() {
        return context;
    }

    public boolean hasConnectedApi(Api api) {
        return connected && apis.contains(api);
    }

    /** Connects to Google Play services, blocking until done. */
    public ConnectionResult blockingConnect() {
        try {
            context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
        }
        catch (PackageManager.NameNotFoundException e) {
            return new ConnectionResult(ConnectionResult.SERVICE_MISSING);
        }
        connected = true;
        return new ConnectionResult(ConnectionResult.SUCCESS);
    }

    /** Disconnects from Google Play services. */
    public void disconnect() {
        connected = false;
    }

    /** Builds a {@link GoogleApiClient}. */
    public static final class Builder {
        private final Context context;
        private final Set<Api> apis = new HashSet<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, apis);
        }
    }
}
