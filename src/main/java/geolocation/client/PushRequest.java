package geolocation.client;

/**
 * Carries only an ErrorCode and message; adds nothing to LocationException.
 */
public final class PushRequest extends LocationException {
    public PushRequest(ErrorCode errorCode, String message) {
        super(errorCode, message);
    }
}
