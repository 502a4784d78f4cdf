/*
 * Adds nothing to LocationTracker; it only passes the handler and geolocation client to its
 * constructor.
 */
package app.location;

import android.os.Handler;

import geolocation.client.GeolocationClient;

public final class BasicLocationHandler extends LocationTracker {
    public BasicLocationHandler(Handler handler, GeolocationClient geolocationClient) {
        super(handler, geolocationClient);
    }
}
