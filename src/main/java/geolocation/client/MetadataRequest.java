package geolocation.client;

/**
 * Carries only an ErrorCode and message; adds nothing to GeolocationException.
 */
public final class MetadataRequest extends GeolocationException {
    public MetadataRequest(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }
}
