/*
 * Exception type built with neither an ErrorCode nor a message.
 */
package geolocation.client;

public final class InternalException extends LocationException {

	protected InternalException() {
		super(null,null);
	}

}
