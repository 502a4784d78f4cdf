package safetynet;

import android.text.TextUtils;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.safetynet.SafetyNetApi;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResultCallback;

public final class AttestationListener implements ResultCallback<SafetyNetApi.AttestationResult> {
    public final LegacySafetyNetVerifier outer;

    public AttestationListener(final LegacySafetyNetVerifier outer) {
        this.outer = outer;
    }

    @Override
    public final void onResult(SafetyNetApi.AttestationResult result) {
        Status status = result.getStatus();
        if (status.isSuccess()) {
            this.outer.parseJws(result.getJwsResult());
        } else {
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
