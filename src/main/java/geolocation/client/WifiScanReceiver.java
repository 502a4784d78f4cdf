/*
 * Receives one Wi-Fi scan result: on delivery it unregisters itself, records wifiScanEnd and the
 * wifiaps.end timestamp, and stores the scan duration on the owner's state tracker; any exception
 * is ignored.
 */
package geolocation.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.location.report.DeviceInfo;
import app.location.report.GeoLogger;

public final class WifiScanReceiver extends BroadcastReceiver {
	public final IndoorScanner owner;

	public WifiScanReceiver(IndoorScanner owner) {
		this.owner = owner;
	}
	@Override
	public final void onReceive(Context context, Intent intent) {
		try {
			context.unregisterReceiver(this);

			owner.wifiScanEnd = DeviceInfo.getElapsedRealtimeMillis();
			DeviceInfo.recordTimestamp(owner.timings,"wifiaps.end");

			// Duration is the end time minus the wifiScanStart set by startWifiScan.
			owner.stateTracker.setLastTimestamp(owner.wifiScanEnd - owner.wifiScanStart);
			
			GeoLogger.logInfo("Scan wifi completed!");
        
		} catch (Exception e) {
		
		}
	}
}
