/*
 * Holds one attestation's outcome as strings, shared between the code that fills it in and the
 * code that reads it. Each setter is synchronized, ignores null so that the field keeps its
 * previous value, and returns this so calls can be chained. reset empties every string field and
 * clears pending before a new attestation, but leaves available and nonceMatched as they were.
 */
package safetynet;

import android.text.TextUtils;

public final class AttestationState {
    public boolean pending = false;
    /** Whether SafetyNet is on the device at all, as the scan found before attesting. */
    public boolean available = false;
    /**
     * The verifier sets this when the nonce held here equals the nonce returned in the attestation
     * payload.
     */
    public boolean nonceMatched = false;
    public String apiKey = "";
    public String nonce = "";
    /**
     * Holds the payload's millisecond timestamp as decimal text, for example "12345".
     */
    public String timestampMs = "";
    public String apkPackageName = "";
    public String ctsProfileMatch = "";
    public String basicIntegrity = "";
    public String signatureValid = "";
    public String error = "";

    public final synchronized String getNonce() {
        return this.nonce;
    }

    synchronized AttestationState setTimestampMs(String timestampMs) {
        if (timestampMs != null) {
            this.timestampMs = timestampMs;
        }

        return this;
    }

    public final synchronized AttestationState setBasicIntegrity(String basicIntegrity) {
        if (basicIntegrity != null) {
            this.basicIntegrity = basicIntegrity;
        }

        return this;
    }

    public final synchronized String getError() {
        return this.error;
    }

    public final synchronized AttestationState setError(String error) {
        if (error != null) {
            this.error = error;
        }

        return this;
    }

    /**
     * Checks only that both verdicts were received, not their values. "false" and "false" still
     * return true, while an empty field left by a missing payload key returns false.
     */
    public final synchronized boolean isVerified() {
        return !TextUtils.isEmpty(ctsProfileMatch) && !TextUtils.isEmpty(basicIntegrity);
    }

    final synchronized AttestationState setApkPackageName(String apkPackageName) {
        if (apkPackageName != null) {
            this.apkPackageName = apkPackageName;
        }

        return this;
    }

    synchronized AttestationState setNonce(String nonce) {
        if (nonce != null) {
            this.nonce = nonce;
        }

        return this;
    }

    final synchronized AttestationState setApiKey(String apiKey) {
        if (apiKey != null) {
            this.apiKey = apiKey;
        }

        return this;
    }

    public final synchronized AttestationState setSignatureValid(String signatureValid) {
        if (signatureValid != null) {
            this.signatureValid = signatureValid;
        }

        return this;
    }

    synchronized AttestationState setCtsProfileMatch(String ctsProfileMatch) {
        if (ctsProfileMatch != null) {
            this.ctsProfileMatch = ctsProfileMatch;
        }
        return this;
    }

    public final synchronized AttestationState reset() {
        pending = false;
        apiKey = "";
        nonce = "";
        timestampMs = "";
        apkPackageName = "";
        ctsProfileMatch = "";
        basicIntegrity = "";
        signatureValid = "";
        error = "";
        return this;
    }
}
