package safetynet;

import android.text.TextUtils;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.safetynet.SafetyNetApi;

import api.ResultCallback;
import util.LazyFactory;

public final class AttestationListener implements ResultCallback<SafetyNetApi.AttestationResult> {
    public final SafetyNetAttestation outer;

    public AttestationListener(final SafetyNetAttestation outer) {
        this.outer = outer;
    }

    @Override
    public final void onResult(SafetyNetApi.AttestationResult result) {
        Status status = result.getStatus();
        if (status.n()) {
            this.outer.parseJws(result.getJwsResult());
        } else {
            String message = "Attestation failed. Details: [" + LazyFactory.statusCodeToString(status.l);
            String errMsg = "";
            if (!TextUtils.isEmpty(status.m)) {
                errMsg = errMsg + " - " + status.m;
            }
            message += errMsg + "]";
            this.outer.state.setError(message);
            this.outer.notifyCallback();
        }
    }
}
