/*
 * Base checked exception pairing a message with a public ErrorCode.
 */
package geolocation.client;

public class LocationException extends Exception {
	
	public ErrorCode errorCode;
	public LocationException(ErrorCode errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}
}
