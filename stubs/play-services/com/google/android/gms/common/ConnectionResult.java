// Stand-in for Google Play services' ConnectionResult: no registry here serves the real client.
package com.google.android.gms.common;

/** The outcome of connecting a client to Google Play services. */
public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private final int statusCode;

    public ConnectionResult(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode == SUCCESS;
    }
}
