// Stand-in for Google Play services' Api: no registry here serves the real client.
package com.google.android.gms.common.api;

/** A Google Play services API that a {@link GoogleApiClient} can be built with. */
public final class Api {
}
