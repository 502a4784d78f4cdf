/*
 * Routes the legacy GpsStatus listener and NMEA listener into a LegacyGpsSatelliteCollector and
 * exposes its location and satellites through LocationSource. NMEA strings are parsed into the
 * collector's shared location. Status events are dispatched by number, and a first-fix event stops
 * further satellite collection.
 */
package app.location;

import android.location.GpsStatus;
import android.location.LocationManager;

import app.location.report.AppContext;

import java.util.Map;
import java.util.Objects;

public final class GpsStatusListener implements GpsStatus.Listener, LocationSource, GpsStatus.NmeaListener {
    public LegacyGpsSatelliteCollector collector;

    public GpsStatusListener() {
        collector = new LegacyGpsSatelliteCollector();
    }

    @Override
    public final void onGpsStatusChanged(int event) {
        LocationManager locationManager = (LocationManager) AppContext.getSystemService("location");
        // Events 1 and 2 only check that collector is non-null. Event 3 records the first fix,
        // event 4 refreshes the satellite map, and any other value does nothing.
        if (event != 1) {
            if (event != 2) {
                if (event != 3) {
                    if (event == 4) {
                        // null is passed for the GnssStatus because the legacy collector reads
                        // satellites from LocationManager itself.
                        collector.collectGpsSatellites(locationManager, null);
                    }
                } else {
                    collector.recordFirstFix(locationManager, event, -1);
                }
            } else {
                Objects.requireNonNull(collector);
            }
        } else {
            Objects.requireNonNull(collector);
        }
    }

    @Override
    public final NmeaLocation getLocation() {
        return collector.location;
    }

    @Override
    public final void clearLocation() {
        collector.location = null;
    }

    @Override
    public final Map<Integer, SatelliteInfo> getSatellites() {
        return collector.getSatellites();
    }

    @Override
    public final void onNmeaReceived(long timestamp, String nmea) {
        collector.parseNmea(nmea);
    }
}
