package app.location;

import android.location.GpsSatellite;

/**
 * Collects the satellite information.
 */
public final class SatelliteInfo {

    /**
     * Fields a constructor does not receive keep -1 (false for booleans), meaning not provided.
     */
    public int index;
    public int prn;
    public float drift;
    public int count;
    public float snr;
    public float azimuth;
    public float elevation;
    public boolean usedInFix;
    public boolean hasAlmanac;
    public boolean hasEphemeris;

    /**
     * @param index the index
     * @param azimuth the azimuth
     * @param elevation the elevation
     * @param usedInFix true if the satellite signal was used as part of a fix
     * @param hasAlmanac true if a satellite has almanac
     * @param hasEphemeris true if a satellite has ephemeris
     * @param drift the drift
     * @param count the count
     */
    public SatelliteInfo(int index, float azimuth, float elevation, boolean usedInFix, boolean hasAlmanac, boolean hasEphemeris, float drift, int count) {
        // This constructor never receives prn or snr, so both stay -1.
        this.prn = -1;
        this.snr = -1.0F;
        this.index = index;
        this.azimuth = azimuth;
        this.elevation = elevation;
        this.usedInFix = usedInFix;
        this.hasAlmanac = hasAlmanac;
        this.hasEphemeris = hasEphemeris;
        this.drift = drift;
        this.count = count;
    }

    /**
     * Copies the GpsSatellite values. index, drift and count stay -1 because it has no source for
     * them.
     */
    public SatelliteInfo(GpsSatellite satellite) {
        this.index = -1;
        this.prn = -1;
        this.drift = -1.0F;
        this.count = -1;
        this.snr = -1.0F;
        this.azimuth = -1.0F;
        this.elevation = -1.0F;
        this.usedInFix = false;
        this.hasAlmanac = false;
        this.hasEphemeris = false;
        this.prn = satellite.getPrn();
        this.snr = satellite.getSnr();
        this.azimuth = satellite.getAzimuth();
        this.elevation = satellite.getElevation();
        this.usedInFix = satellite.usedInFix();
        this.hasAlmanac = satellite.hasAlmanac();
        this.hasEphemeris = satellite.hasEphemeris();
    }
}
