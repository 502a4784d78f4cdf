package geolocation.client;

import android.content.Context;

/** TEMPORARY LOCAL HACK (never commit): lets the start compile while the scan chain is written elsewhere. */
public final class LocationClient {
	public Context context;
	public ResultListener listener;
	public LocationProviderCheck locationCheck;
	public Object scanner;
	public String accountKey = "";
	public String sessionId = "";
	public String deviceId = "";
	public String customerId = "";
	public LocationClient(Context context) { this.context = context; }
	public final synchronized void setCustomerId(String customerId) throws ValidationException { this.customerId = customerId; }
	public final synchronized void resetDeviceId() { this.deviceId = "0"; }
	public final synchronized void startScan() { }
}
