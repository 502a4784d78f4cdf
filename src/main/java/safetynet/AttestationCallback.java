package safetynet;

/**
 * Receiver of an attestation's outcome; AttestationVerifier.notifyCallback copies its state into
 * the scanner the callback was made for.
 */
public interface AttestationCallback {
}
