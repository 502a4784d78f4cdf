/*
 * Base state shared by the satellite collectors: the last GpsStatus, the location built from NMEA
 * sentences, the satellite map and the first-fix flag. parseNmea checks a sentence's type against
 * NmeaSentenceParser.parsers and creates the location lazily. It then lets the matching parser
 * update the location and stamps system time on the first sentence that shows a fix.
 */
package app.location;

import android.location.GpsStatus;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class NmeaParserBase implements LocationSource {
    public GpsStatus gpsStatus = null;
    public NmeaLocation location = null;
    /**
     * getSatellites returns this map itself, so callers see later insertions made by the
     * subclasses.
     */
    public LinkedHashMap satellites = new LinkedHashMap();
    public boolean hasFirstFix = false;

    public final void parseNmea(String nmeaSentence) {
        boolean hasFix = true;
        boolean isHandled = false;

        if (!TextUtils.isEmpty(nmeaSentence)) {
            String[] split = nmeaSentence.split(",");
            if (split.length > 0) {
                // The type is the first field upper-cased, so "$gpgga,..." matches the "$GPGGA"
                // key.
                String upperCase = split[0].toUpperCase();
                if (NmeaSentenceParser.parsers.containsKey(upperCase)) {
                    isHandled = true;
                }
            }
        }

        if (isHandled) {
            if (this.location == null) {
                this.location = new NmeaLocation();
            }

            NmeaLocation location = this.location;

            if (nmeaSentence.startsWith("$")) {
                String[] splitSentence = nmeaSentence.split(",");
                if (splitSentence.length != 0) {
                    String sentenceType = splitSentence[0].toUpperCase();

                    LinkedHashMap parserMap = NmeaSentenceParser.parsers;
                    if (parserMap.containsKey(sentenceType)) {
                        ((NmeaSentenceParser.SentenceParser) parserMap.get(sentenceType)).parse(splitSentence, location);
                    }

                    // A location with a fix gets the current time once; without a fix it is marked unstamped
                    if (location.fixQuality > 0) {
                        if (!location.timeStamped) {
                            // Each setter is guarded separately, so a failure in one still lets
                            // the other run.
                            try {
                                location.setTime(System.currentTimeMillis());
                            } catch (Exception e) {
                            }
                            try {
                                location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                            } catch (Exception e2) {
                            }
                        }
                    } else {
                        hasFix = false;
                    }
                    // Because the flag follows the fix, losing and regaining a fix stamps the time
                    // again; for fix qualities 1, 1, 0, 1 the time is set on the first and fourth
                    // sentence only.
                    location.timeStamped = hasFix;
                }
            }
        }
    }


    @Override
    public final NmeaLocation getLocation() {
        return this.location;
    }

    @Override
    public final void clearLocation() {
        // The next handled sentence then starts a fresh NmeaLocation with zeroed fields.
        this.location = null;
    }

    @Override
    public synchronized final Map<Integer, SatelliteInfo> getSatellites() {
        return this.satellites;
    }
}
