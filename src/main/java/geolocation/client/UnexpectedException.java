/*
 * Exception always tagged UNEXPECTED, keeping the given Throwable as its cause.
 */
package geolocation.client;

public final class UnexpectedException extends LocationException {
     public UnexpectedException(Throwable cause, String details) {
    	 super(ErrorCode.UNEXPECTED, details);
    	
    	 initCause(cause);
     }
}
