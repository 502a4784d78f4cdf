package geolocation.client;

/**
 * Carries only an ErrorCode and message; adds nothing to LocationException.
 */
public final class MetadataRequest extends LocationException {
    public MetadataRequest(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }
}
