package app.location;

import android.location.GnssStatus;
import android.location.LocationManager;

public final class GnssSatelliteCollector extends NmeaParserBase {
    /**
     * Fills the satellite map until a first fix and ignores a null status. Entries are replaced
     * but never removed, so a satellite that drops out stays listed.
     */
    public final void collectSatellites(LocationManager locationManager, GnssStatus gnssStatus) {
        if (!hasFirstFix && gnssStatus != null) {
            int satelliteCount = gnssStatus.getSatelliteCount();
            for (int i = 0; i < satelliteCount; i++) {
                try {
                    SatelliteInfo info = new SatelliteInfo(
                            gnssStatus.getSvid(i),
                            gnssStatus.getAzimuthDegrees(i),
                            gnssStatus.getElevationDegrees(i),
                            gnssStatus.usedInFix(i),
                            gnssStatus.hasAlmanacData(i),
                            gnssStatus.hasEphemerisData(i),
                            gnssStatus.getCn0DbHz(i),
                            gnssStatus.getConstellationType(i)
                    );
                    // The key joins the constellation type to the SVID, so satellites of different
                    // constellations that share an SVID are kept apart.
                    satellites.put(gnssStatus.getConstellationType(i) * 1000 + gnssStatus.getSvid(i), info);
                } catch (Exception e) {
                    // Silently ignore exceptions during satellite iteration
                }
            }
        }
    }
}
