// Stand-in for Google Play services' PendingResult: no registry here serves the real client.
package com.google.android.gms.common.api;

/** The result of a call to Google Play services, waited for with {@link #await()}. */
public interface PendingResult<R> {
    R await();
}
