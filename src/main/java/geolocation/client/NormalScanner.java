/*
 * Standard scanner variant that builds a BasicLocationHandler as its location tracker and records
 * beacon scan timing into timings. onBeaconScanStart stores indoorStart as beacon.start and
 * onScanFinished stores lastScanTime as beacon.end, while reset sets both back to -1 after the
 * superclass reset. finalize releases the SessionManager instance.
 */
package geolocation.client;

import android.content.Context;
import android.util.Log;

import app.location.BasicLocationHandler;
import app.location.LocationTracker;
import app.location.report.DeviceInfo;
import app.location.session.SessionManager;

public final class NormalScanner extends GeolocationClient {

	@Override
	public final LocationTracker createLocationScanner() {
		 // messageHandler must be a NormalHandler here, or the cast throws ClassCastException.
		 return new BasicLocationHandler((NormalHandler) messageHandler, this);
	}

	/**
	 * Initialize the client and the messageHandler
	 * @param context
	 */
	public NormalScanner(Context context) {
		super(context);
	}

	@Override
	public final void onBeaconScanStart() {
		// When a beacon scan starts, the beacon start time is taken from indoorStart.
		DeviceInfo.putTimestamp(timings,"beacon.start", indoorStart);
    }
	
	@Override
	public final GeolocationClient.MessageHandler getEngineClient() {
		return (NormalHandler) messageHandler;
	}

	@Override
	public final LocationTracker getScanner() {
		return (BasicLocationHandler) scanner;
	}
	
    @Override
    public final void reset() {
    	super.reset();

		// -1 marks both beacon times as not yet measured for the next scan.
		DeviceInfo.putTimestamp(timings,"beacon.start", -1L);
		DeviceInfo.putTimestamp(timings,"beacon.end", -1L);
    }

	@Override
	public final void finalize() throws Throwable {
		super.finalize();
		
		Log.d("NormalLocatorClient", "finalize()");
		
		SessionManager.getInstance().release();
	}
    
    /**
     * Called each time a scan for beacons ends
     */
    @Override
	public final void onScanFinished() {
		DeviceInfo.putTimestamp(timings,"beacon.end", lastScanTime);
    }
	
	public static final class NormalHandler extends GeolocationClient.MessageHandler {

		public NormalHandler(NormalScanner owner) {
			super(owner);
		}
	}
}
