/*
 * Passes GPS update requests on to LocationTracker only while gate's submitGps flag is set, and
 * otherwise reports false.
 */
package app.location;

import android.os.Handler;

import geolocation.client.GeolocationClient;
import geolocation.client.LocationSettings;

public final class GatedLocationHandler extends LocationTracker {
    public LocationSettings gate = null;

    @Override
    public final boolean requestGpsUpdates() {
        // gate starts null, so it must be assigned before this method is called.
        if (gate.submitGps) {
            return super.requestGpsUpdates();
        }
        return false;
    }

    public GatedLocationHandler(Handler handler, GeolocationClient client) {
        super(handler, client);
    }
}
