/*
 * Callback given the active LocationSource set, answering with a boolean.
 */
package geolocation.client;

import java.util.Set;

public interface LocationProviderCheck {
	
	public boolean isProviderAllowed(Set<LocationSource> activeProviders);

}
