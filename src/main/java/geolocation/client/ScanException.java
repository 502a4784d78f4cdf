/*
 * Exception type passing an ErrorCode and message to LocationException.
 */
package geolocation.client;

public final class ScanException extends LocationException {

	public ScanException(ErrorCode errorCode, String message) {
		super(errorCode, message);
	}
}
