package safetynet;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.safetynet.SafetyNet;

import app.location.report.GeoLogger;

/**
 * Attestation through the older GoogleApiClient form of SafetyNet, for apps whose SafetyNet has no
 * SafetyNetClient. The client connects first; the attestation's result arrives in
 * AttestationListener.
 */
public final class LegacySafetyNetVerifier extends AttestationVerifier {
    public GoogleApiClient apiClient;

    public LegacySafetyNetVerifier(Context context) {
        super(context);
        GeoLogger.logInfo("Instance SafetyNet780");
    }

    @Override
    public final synchronized void startAttestation(String verifyUrl, String apiKey, final byte[] nonce,
                                                    AttestationCallback callback) {
        super.startAttestation(verifyUrl, apiKey, nonce, callback);
        Context context = contextRef.get();
        if (context == null) {
            state.setError("Attestation failed. Details: no context");
            notifyCallback();
            return;
        }
        apiClient = new GoogleApiClient.Builder(context)
                .addApi(SafetyNet.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        PendingResult pending = SafetyNet.SafetyNetApi.attest(apiClient, nonce);
                        pending.setResultCallback(new AttestationListener(LegacySafetyNetVerifier.this));
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        GeoLogger.logWarn("SafetyNet connection suspended: " + cause);
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        state.setError("Attestation failed. Details: ["
                                + CommonStatusCodes.getStatusCodeString(result.getErrorCode()) + "]");
                        notifyCallback();
                    }
                })
                .build();
        apiClient.connect();
    }
}
