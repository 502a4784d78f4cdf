/*
 * A platform Location under the "gps" provider, extended with the NMEA fix quality, the sentence's
 * UTC time field and a flag telling whether system time has been stamped onto the current fix. The
 * constructor zeroes the standard fields and attaches an empty extras Bundle. Sentence parsers
 * then fill it in one sentence at a time.
 */
package app.location;

import android.location.Location;
import android.os.Bundle;

import java.util.LinkedHashMap;

public final class NmeaLocation extends Location {
    public int fixQuality = 0;
    /**
     * Raw hhmmss.sss value read as a number, e.g. 123519.0 for 12:35:19.
     */
    public float utcTime = 0.0F;
    public boolean timeStamped = false;

    public NmeaLocation() {
        super("gps");
        new LinkedHashMap();

        this.setLatitude(0.0);
        this.setLongitude(0.0);
        this.setAltitude(0.0);
        this.setAccuracy(0.0F);
        this.setBearing(0.0F);
        this.setSpeed(0.0F);
        this.setTime(0L);
        this.setElapsedRealtimeNanos(0L);

        this.utcTime = 0.0F;
        this.fixQuality = 0;
        this.timeStamped = false;

        Bundle extras = new Bundle();
        this.setExtras(extras);
    }

    public final float getUtcTime() {
        return this.utcTime;
    }

    public final boolean isTimeStamped() {
        return this.timeStamped;
    }

    /** True while the last handled sentence reported a fix (fix quality above 0). */
    public final boolean hasFix() {
        return this.fixQuality > 0;
    }
}
