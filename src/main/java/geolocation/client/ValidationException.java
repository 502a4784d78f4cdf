/*
 * Exception type passing an ErrorCode and message to LocationException.
 */
package geolocation.client;

public final class ValidationException extends LocationException {

	public ValidationException(ErrorCode errorCode, String message) {
		super(errorCode, message);
	}
}
