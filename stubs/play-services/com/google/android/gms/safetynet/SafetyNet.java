// Stand-in for Google Play services' SafetyNet: no registry here serves the real client, and the real
// one needs Play services on the device. Its attestation is an unsigned JWS ("alg":"none") that
// holds the nonce, the time, the app's package and a device that passes both integrity checks.
package com.google.android.gms.safetynet;

import android.util.Base64;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** The entry point of the SafetyNet API. */
public final class SafetyNet {
    /** The shortest nonce that attest accepts, in bytes. */
    private static final int MIN_NONCE_LENGTH = 16;
    private static final int BASE64_URL = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;

    public static final Api API = new Api();

    public static final SafetyNetApi SafetyNetApi = (client, nonce) -> {
        SafetyNetApi.AttestationResult result;
        if (!client.hasConnectedApi(API) || nonce.length < MIN_NONCE_LENGTH) {
            result = attestationResult(Status.ERROR, null);
        }
        else {
            result = attestationResult(Status.SUCCESS, jws(client, nonce));
        }
        return () -> result;
    };

    private SafetyNet() {
    }

    private static String jws(GoogleApiClient client, byte[] nonce) {
        try {
            // Both verdicts are always true here, whatever the device. The real payload reports
            // the device's actual state and also carries APK digests.
            JSONObject payload = new JSONObject()
                    .put("nonce", Base64.encodeToString(nonce, Base64.NO_WRAP))
                    .put("timestampMs", System.currentTimeMillis())
                    .put("apkPackageName", client.getContext().getPackageName())
                    .put("ctsProfileMatch", true)
                    .put("basicIntegrity", true);
            return base64Url("{\"alg\":\"none\"}") + "." + base64Url(payload.toString()) + ".";
        }
        catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64Url(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), BASE64_URL);
    }

    private static SafetyNetApi.AttestationResult attestationResult(int statusCode, String jws) {
        Status status = new Status(statusCode);
        return new SafetyNetApi.AttestationResult() {
            @Override
            public Status getStatus() {
                return status;
            }

            @Override
            public String getJwsResult() {
                return jws;
            }
        };
    }
}
