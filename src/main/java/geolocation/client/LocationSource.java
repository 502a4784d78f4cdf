package geolocation.client;

/**
 * The providers passed to LocationProviderCheck.isProviderAllowed.
 */
public enum LocationSource {
     GPS_LOCATION, //provider GPS service
	 WIFI_AND_MOBILE_NETWORK_LOCATION //provider network location
}
