/*
 * Handles the result of a SafetyNet attestation made through the older result-callback API and
 * passes it to the owning verifier. A successful result is wrapped as an AttestationResponse so
 * that its JWS string can go to parseJws, which carries on with parsing and server verification. A
 * failed result becomes an error message on the owner's state, and the owner's callback is
 * notified at once.
 */
package safetynet;

import android.text.TextUtils;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Response;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.safetynet.SafetyNetApi;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResultCallback;

public final class AttestationListener implements ResultCallback<Result> {
    public final LegacySafetyNetVerifier outer;

    public AttestationListener(final LegacySafetyNetVerifier outer) {
        this.outer = outer;
    }

    @Override
    public final void onResult(Result result) {
        Status status = result.getStatus();
        if (status.isSuccess()) {
            // The attestation result's public face is SafetyNetApi.AttestationResponse.
            SafetyNetApi.AttestationResponse response = new SafetyNetApi.AttestationResponse();
            ((Response) response).setResult(result);
            this.outer.parseJws(response.getJwsResult());
        } else {
            // Builds a message such as "Attestation failed. Details: [NETWORK_ERROR - timeout]".
            // The " - message" part is added only when the status carries a non-empty message.
            String message = "Attestation failed. Details: [" + CommonStatusCodes.getStatusCodeString(status.getStatusCode());
            String errMsg = "";
            if (!TextUtils.isEmpty(status.getStatusMessage())) {
                errMsg = errMsg + " - " + status.getStatusMessage();
            }
            message += errMsg + "]";
            this.outer.state.setError(message);
            this.outer.notifyCallback();
        }
    }
}
