package geolocation.client;

/**
 * Carries only an ErrorCode and message; adds nothing to GeolocationException.
 */
public final class PushRequest extends GeolocationException {
    public PushRequest(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }
}
