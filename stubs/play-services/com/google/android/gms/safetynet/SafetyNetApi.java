// Stand-in for Google Play services' SafetyNetApi: no registry here serves the real client.
package com.google.android.gms.safetynet;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/** The SafetyNet API: attests the device that the client runs on. */
public interface SafetyNetApi {
    PendingResult<AttestationResult> attest(GoogleApiClient client, byte[] nonce);

    /** The outcome of an attestation: its status and, on success, the JWS. */
    interface AttestationResult {
        Status getStatus();

        String getJwsResult();
    }
}
