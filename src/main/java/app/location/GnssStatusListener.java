/*
 * Routes the platform GnssStatus callback and the NMEA message listener into one
 * GnssSatelliteCollector, which holds both the parsed location and the satellite map. NMEA
 * messages go to parseNmea, and satellite status updates go to collectSatellites. onFirstFix sets
 * hasFirstFix, after which later status updates stop adding satellites. The LocationSource methods
 * read and clear the collector's state.
 */
package app.location;

import android.annotation.TargetApi;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;

import app.location.report.AppContext;

import java.util.Map;
import java.util.Objects;

@TargetApi(24)
public final class GnssStatusListener extends GnssStatus.Callback implements LocationSource, OnNmeaMessageListener {

    public GnssSatelliteCollector collector = new GnssSatelliteCollector();

    @Override
    public final NmeaLocation getLocation() {
        return this.collector.location;
    }

    @Override
    public final void clearLocation() {
        this.collector.location = null;
    }

    @Override
    public final Map<Integer, SatelliteInfo> getSatellites() {
        return this.collector.getSatellites();
    }

    @Override
    public final void onFirstFix(int ttffMillis) {
        super.onFirstFix(ttffMillis);
        // Once this is set, collectSatellites ignores every further status update, so the map
        // keeps what it gathered before the fix.
        this.collector.hasFirstFix = true;
    }

    @Override
    public final void onNmeaMessage(String message, long timestamp) {
        this.collector.parseNmea(message);
    }

    @Override
    public final void onSatelliteStatusChanged(GnssStatus gnssStatus) {
        super.onSatelliteStatusChanged(gnssStatus);
        this.collector.collectSatellites((LocationManager) AppContext.getSystemService("location"), gnssStatus);
    }

    @Override
    public final void onStarted() {
        super.onStarted();
        Objects.requireNonNull(this.collector);
    }

    @Override
    public final void onStopped() {
        super.onStopped();
        Objects.requireNonNull(this.collector);
    }
}
