/*
 * Runs an attestation through the task-based SafetyNetClient. startAttestation first lets the base
 * class reset state and store the URL, key and callback, then requests the attestation. On
 * success, the JWS goes to parseJws, which notifies the callback after server verification. A null
 * response or a failure records an error and notifies at once.
 */
package safetynet;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.safetynet.SafetyNetClient;

import app.location.report.GeoLogger;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public final class SafetyNetVerifier extends AttestationVerifier {
    public SafetyNetClient client;

    public SafetyNetVerifier(Context context) {
        super(context);
        // The client is created once here and reused for every attestation that this instance
        // starts.
        this.client = SafetyNet.getClient(context);
        GeoLogger.logInfo("Instance SafetyNet1101");
    }

    @Override
    public final synchronized void startAttestation(String verifyUrl, String apiKey, byte[] nonce,
                                             AttestationCallback callback) {
        super.startAttestation(verifyUrl, apiKey, nonce, callback);
        // The listeners run when the attestation task completes. Both end in a notification,
        // either directly or through parseJws and the verify task.
        this.client.attest(nonce, apiKey).addOnSuccessListener(new OnSuccessListener<SafetyNetApi.AttestationResponse>() {
            @Override
            public final void onSuccess(SafetyNetApi.AttestationResponse attestationResponse) {
                if (attestationResponse != null) {
                    SafetyNetVerifier.this.parseJws(attestationResponse.getJwsResult());
                    return;
                }
                SafetyNetVerifier.this.state.setError("Invalid AttestationResponse");
                SafetyNetVerifier.this.notifyCallback();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public final void onFailure(Exception exception) {
                // An ApiException carries a Status, giving a message such as "Attestation failed.
                // Details: [TIMEOUT - text]". Other exceptions use their own message; when that
                // message is empty, only the prefix remains.
                if (exception instanceof ApiException) {
                    ApiException apiException = (ApiException) exception;
                    Status status = apiException.getStatus();
                    String statusCode = CommonStatusCodes.getStatusCodeString(status.getStatusCode());
                    String errMsg = "";
                    if (!TextUtils.isEmpty(status.getStatusMessage())) {
                        errMsg = errMsg + " - " + status.getStatusMessage();
                    }
                    String errDescription = "Attestation failed. Details: [" + statusCode + errMsg + "]";
                    SafetyNetVerifier.this.state.setError(errDescription);
                } else {
                    String message = exception.getMessage();
                    if (!TextUtils.isEmpty(message)) {
                        message = "Attestation failed. Details: " + message;
                    } else {
                        message = "Attestation failed. Details: ";
                    }
                    SafetyNetVerifier.this.state.setError(message);
                }
                SafetyNetVerifier.this.notifyCallback();

            }
        });
    }
}
