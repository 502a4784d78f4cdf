/*
 * Front end that owns a NormalScanner and copies its own settings into it before each scan.
 * startScan refuses to run while the scanner's running flag is set, applies settings, then sets
 * running and calls requestLocation under the scanner's lock. applySettings passes customerId as
 * the license, copies sessionId, deviceId and accountKey into userId, deviceId and
 * geolocationReason, and replaces the scanner's custom fields with extras.
 */
package geolocation.client;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class LocationClient {

	public Context context;
	public ResultListener listener;
	public LocationProviderCheck locationCheck;
	public NormalScanner scanner;

	/**
	 * Extra manual attributes
	 */
	public CustomFields extras;

	public String accountKey = "";
	public String sessionId = "";
	public String deviceId = "";
	public String customerId = "";
	
	/**
	 * Applies manual settings
	 * @throws ValidationException
	 */
	public final void applySettings() throws ValidationException {
		scanner.setLicense(this.customerId);

		synchronized (scanner) {
			scanner.userId = this.sessionId;
		}
		synchronized (scanner) {
			scanner.deviceId = this.deviceId;
		}
		synchronized (scanner) {
			scanner.geolocationReason = this.accountKey;
		}
		// The phone number is always blanked here, whatever the scanner held before.
		scanner.userPhone = "";
		synchronized (scanner) {
			scanner.callbackHandler.listener = listener;
		}
		
		scanner.waitForLock();
		
		scanner.setLocationCallback(this.locationCheck);
		
		scanner.clearLocationSession();
		
		scanner.bluetoothListener = null;
		
		((HashMap) scanner.getCustomFields().fields).clear();
		
		// Scanner fields were cleared first, so with extras null none remain; keys and values are
		// cast to String one by one.
		if(extras != null) {
			for (Map.Entry entry : (Set<Map.Entry>) ((HashMap) extras.fields).entrySet()) {
			    ((HashMap) scanner.getCustomFields().fields).put((String) entry.getKey(), (String) entry.getValue());
			}
		}
	}
	
	/**
	 * Initialize the LocationClient
	 * @param context
	 */
	public LocationClient(Context context) {
		// Each new client resets the static request counter shared by every GeolocationClient.
		GeolocationClient.requestCount = 0;
		
		this.scanner = new NormalScanner(context);
		
		this.context = context;
			
		extras = new CustomFields();
	}
	/**
	 * Sets the customer id and passes it on to the scanner as license
	 */
	public final synchronized void setCustomerId(String customerId) throws ValidationException {
		this.customerId = customerId;
		
		scanner.setLicense(customerId);
	}
	
	/**
	 * Reset the unique device ID
	 * 
	 */
	public final synchronized void resetDeviceId() {
		// Only this field changes; the scanner's deviceId follows at the next applySettings.
		this.deviceId = "0";
	}
	
	/**
     * One time Scan
     * @throws ValidationException
     * @throws ConcurrentScanException
     */

	public final synchronized void startScan() {
		// Any Throwable, including checked ones such as ConcurrentScanException, propagates
		// unchanged through rethrow although startScan declares none.
		try {
			GeolocationClient current = this.scanner;
			if (current.running) {
				throw new ConcurrentScanException(ErrorCode.GEOLOCATION_IN_PROGRESS, ErrorCode.GEOLOCATION_IN_PROGRESS.message);
			}
			
			if(current instanceof IndoorScanner) {
				this.scanner = new NormalScanner(this.context);
			}
			
			this.applySettings();
		       
			GeolocationClient started = this.scanner;
			// The timing fields and running flag are set under the scanner's lock before
			// requestLocation, so a second startScan sees running and throws.
			synchronized (started) {
				started.deviceDataEnd = 0L;
				started.deviceDataStart = 0L;
				started.running = true;
				started.requestLocation();
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Rethrows checked exceptions without declaring them
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original Throwable is thrown unchanged; the
		// RuntimeException return type lets callers write throw rethrow(...).
		throw (T) thrown;
	}

}
