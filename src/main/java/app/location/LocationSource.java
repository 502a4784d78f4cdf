/*
 * Access to a current NMEA-derived location, a way to reset it, and a satellite map.
 */
package app.location;

import java.util.Map;

public interface LocationSource {
    NmeaLocation getLocation();

    void clearLocation();

    Map<Integer, SatelliteInfo> getSatellites();
}
