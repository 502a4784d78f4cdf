/*
 * Runs the shared part of a SafetyNet attestation: subclasses start the device-side request, then
 * pass the returned JWS to parseJws. parseJws decodes the payload into state and hands the raw JWS
 * to an AsyncTask, which posts it to the verify URL. The task's onPostExecute records the
 * signature verdict and calls notifyCallback, which copies the collected fields into the scanner's
 * own state. startAttestation must run first, because it resets state and stores the URL, key and
 * callback that the later steps read.
 */
package safetynet;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import geolocation.client.ScanStateHolder;
import app.location.report.GeoLogger;
import network.ApiClient;

public abstract class AttestationVerifier {
    public AttestationCallback callback;
    public VerifyTask verifyTask;
    public AttestationState state = new AttestationState();
    public WeakReference<Context> contextRef;
    public byte[] nonce;
    public String apiKey = "";
    /**
     * Default endpoint. The API key is appended to it when the verify task runs, and
     * startAttestation replaces it only with a non-empty URL.
     */
    public String verifyUrl = "https://www.googleapis.com/androidcheck/v1/attestations/verify?key=";

    // Copies the collected attestation results into the callback's own state.
    public final void notifyCallback() {
        AttestationCallback attestationCallback = this.callback;
        // Without a callback, the results stay only in this verifier's state.
        if (attestationCallback != null) {
            AttestationState result = this.state;
            // The callback must be a ScanStateHolder; any other implementation makes this cast
            // throw ClassCastException.
            ScanStateHolder handler = (ScanStateHolder) attestationCallback;
            String receivedNonce = result.getNonce();
            AttestationState target = handler.scanner.safetyNetState;
            // Compares the nonce already held by the target with the one read from the payload. A
            // payload without a nonce stores "", which matches only an empty target nonce.
            target.nonceMatched = target.getNonce().equals(receivedNonce);
            String timestampMs;
            // Each field is read under the lock on result, the same lock that its synchronized
            // setters take, so a value written on another thread is seen whole.
            synchronized (result) {
                timestampMs = result.timestampMs;
            }
            handler.scanner.safetyNetState.setTimestampMs(timestampMs);
            String apkPackageName;
            synchronized (result) {
                apkPackageName = result.apkPackageName;
            }
            handler.scanner.safetyNetState.setApkPackageName(apkPackageName);
            String ctsProfileMatch;
            synchronized (result) {
                ctsProfileMatch = result.ctsProfileMatch;
            }
            handler.scanner.safetyNetState.setCtsProfileMatch(ctsProfileMatch);
            String basicIntegrity;
            synchronized (result) {
                basicIntegrity = result.basicIntegrity;
            }
            handler.scanner.safetyNetState.setBasicIntegrity(basicIntegrity);
            String signatureValid;
            synchronized (result) {
                signatureValid = result.signatureValid;
            }
            handler.scanner.safetyNetState.setSignatureValid(signatureValid);
            // setError skips only null, so an empty error here clears any earlier error on the
            // target.
            handler.scanner.safetyNetState.setError(result.getError());
        }
    }

    public final void parseJws(String jws) {
        if (TextUtils.isEmpty(jws)) {
            this.state.setError("Invalid JWS response");
            notifyCallback();
            return;
        }
        // A JWS is header, payload and signature separated by dots. Only the middle segment is
        // read here; the whole string goes to the server for the signature check.
        String[] dataSegments = jws.split("\\.");
        if (dataSegments.length != 3) {
            this.state.setError("Invalid JWS format");
            notifyCallback();
            return;
        }
        try {
            // Flag 0 is Base64.DEFAULT. The decoded bytes become a string in the platform charset
            // before JSON parsing.
            JSONObject payloadJson = new JSONObject(new String(Base64.decode(dataSegments[1], 0)));
            // A payload with an error key records only that error, and none of the other fields
            // are read.
            if (payloadJson.has("error")) {
                this.state.setError(payloadJson.getString("error"));
            } else {
                this.state.setNonce(payloadJson.optString("nonce", ""));
                if (payloadJson.has("timestampMs")) {
                    // Numbers and booleans are stored as text: timestampMs 12345 becomes "12345",
                    // and ctsProfileMatch true becomes "true".
                    this.state.setTimestampMs("" + payloadJson.getLong("timestampMs"));
                }
                this.state.setApkPackageName(payloadJson.optString("apkPackageName", ""));
                if (payloadJson.has("ctsProfileMatch")) {
                    this.state.setCtsProfileMatch("" + payloadJson.getBoolean("ctsProfileMatch"));
                }
                if (payloadJson.has("basicIntegrity")) {
                    this.state.setBasicIntegrity("" + payloadJson.getBoolean("basicIntegrity"));
                }
            }
        } catch (Exception e) {
            // A parse failure is recorded but does not stop the server verification below, which
            // notifies the callback later.
            this.state.setError("Parse JWS payload exception. Details: " + e.getMessage());
        }
        if (this.verifyTask != null) {
            try {
                // AsyncTask allows one execution per instance, so executeOnExecutor throws if this
                // task has already run. The catch turns that into an error and an immediate
                // notification.
                this.verifyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{this.verifyUrl + this.apiKey, jws});
            } catch (Exception e) {
                String message = "Exception when verify response. Details: " + e.getMessage();
                GeoLogger.logWarn(message);
                this.state.setError(message);
                notifyCallback();
            }
        }
    }

    /**
     * Resets state before storing the key in it, which clears the results of an earlier
     * attestation. A null apiKey or an empty verifyUrl keeps the earlier value.
     */
    public synchronized void startAttestation(String verifyUrl, String apiKey, byte[] nonce, AttestationCallback callback) {
        if (!TextUtils.isEmpty(verifyUrl)) {
            this.verifyUrl = verifyUrl;
        }
        if (apiKey != null) {
            this.apiKey = apiKey;
        }
        this.nonce = nonce;
        this.callback = callback;
        this.state.reset();
        this.state.setApiKey(this.apiKey);
    }

    @SuppressLint({"StaticFieldLeak"})
    public final class VerifyTask extends AsyncTask<String, Void, String> {
        public VerifyTask() {
        }

        @Override
        public final String doInBackground(String... strings) {
            // Expects two arguments: the full verify URL with the key, then the JWS to send as the
            // body.
            String url = strings[0];
            String body = strings[1];
            // Runs off the main thread. An exception or a non-string reply yields null, which
            // onPostExecute reports as an invalid response.
            String result = null;
            try {
                ApiClient apiClient = new ApiClient(AttestationVerifier.this.contextRef.get(), null);
                Object resultObj = apiClient.sendAttestation(url, body);
                if (resultObj instanceof String) {
                    result = (String) resultObj;
                }
                return result;
            } catch (Exception e) {
                return result;
            }
        }

        @Override
        public final void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the main thread after doInBackground. A reply without isValidSignature
            // leaves signatureValid unchanged and records no error.
            if (result != null) {
                try {
                    JSONObject resultObj = new JSONObject(result);
                    if (resultObj.has("isValidSignature")) {
                        AttestationVerifier.this.state.setSignatureValid(resultObj.getBoolean("isValidSignature") ? "true" : "false");
                    }
                } catch (JSONException e) {
                    GeoLogger.logWarn("Can not parse SafetyNet verification response. Details: " + e.getMessage());
                    AttestationVerifier.this.state.setError("Invalid verification response. Details: " + e.getMessage());
                }
            } else {
                GeoLogger.logWarn("Can not parse SafetyNet verification response");
                AttestationVerifier.this.state.setError("Invalid verification response");
            }
            // Every branch above reaches this call, so the callback sees either the signature
            // result or the error.
            AttestationVerifier.this.notifyCallback();
        }
    }

    public AttestationVerifier(Context context) {
        // The context is held weakly and is read only when doInBackground builds the ApiClient.
        this.contextRef = new WeakReference<>(context);
        this.verifyTask = new VerifyTask();
    }
}
