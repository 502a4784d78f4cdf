/*
 * Exception type passing an ErrorCode and message to LocationException.
 */
package geolocation.client;

public final class BeaconException extends LocationException {

	public BeaconException(ErrorCode errorCode, String message) {
		super(errorCode, message);
	}

}
