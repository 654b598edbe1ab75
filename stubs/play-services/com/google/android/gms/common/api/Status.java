// Stand-in for Google Play services' Status: no registry here serves the real client.
package com.google.android.gms.common.api;

/** The status of a call to Google Play services. */
public final class Status {
    public static final int SUCCESS = 0;
    public static final int ERROR = 1;

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * Only code 0 counts as success here; the real Status also treats negative codes as success.
     */
    public boolean isSuccess() {
        return statusCode == SUCCESS;
    }
}
