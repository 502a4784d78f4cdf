/*
 * Reads first-fix state and satellites through the legacy GpsStatus API, reusing the inherited
 * gpsStatus object on every call. Once recordFirstFix has run, collectGpsSatellites leaves the
 * satellite map unchanged.
 */
package app.location;

import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.LocationManager;

public final class LegacyGpsSatelliteCollector extends NmeaParserBase {
    public final void recordFirstFix(LocationManager locationManager, int event, int elapsedMillis) {
        gpsStatus = locationManager.getGpsStatus(gpsStatus);
        gpsStatus.getTimeToFirstFix();
        hasFirstFix = true;
    }

    public final void collectGpsSatellites(LocationManager locationManager, GnssStatus gnssStatus) {
        if (!hasFirstFix) {
            gpsStatus = locationManager.getGpsStatus(gpsStatus);
            gpsStatus.getTimeToFirstFix();

            for (GpsSatellite sat : gpsStatus.getSatellites()) {
                if (sat != null) {
                    // Keyed by PRN alone, so a repeated PRN replaces the earlier entry.
                    satellites.put(sat.getPrn(), new SatelliteInfo(sat));
                }
            }
        }
    }
}
