/*
 * Holds a fixed GeolocationClient reference and implements AttestationCallback, declaring no
 * methods itself.
 */
package geolocation.client;

import safetynet.AttestationCallback;

public final class ScanStateHolder implements AttestationCallback {
	
	public final GeolocationClient scanner;
	
	public ScanStateHolder(GeolocationClient scanner) {
		this.scanner = scanner;
	}
	
	
}
