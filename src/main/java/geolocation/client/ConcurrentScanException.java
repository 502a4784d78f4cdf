/*
 * Exception with an ErrorCode, thrown by LocationClient when a scan is running.
 */
package geolocation.client;

public final class ConcurrentScanException extends LocationException {

	public ConcurrentScanException(ErrorCode errorCode, String message) {
		super(errorCode, message);
	}
}
