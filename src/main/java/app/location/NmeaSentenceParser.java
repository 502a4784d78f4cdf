/*
 * Maps NMEA sentence types to parsers that write fields of a comma-split sentence into an
 * NmeaLocation, plus helpers that turn degree-minute coordinates into signed decimal degrees.
 * parseNmea looks a sentence up by its upper-cased first field in parsers. Each parser checks its
 * required fields and returns false when one is empty or a coordinate fails to parse. Otherwise it
 * writes the values it reads and returns true. Different sentence types update different subsets
 * of the location, so the location reflects the most recent values from a mix of sentences.
 */
package app.location;

import android.text.TextUtils;

import java.util.LinkedHashMap;

public final class NmeaSentenceParser {

    // Sentence type -> parser
    public static final LinkedHashMap parsers = new LinkedHashMap();

    static {
        // Keys include the leading "$" because they are compared with the whole first field, so
        // sentences with any other talker prefix are not handled.
        parsers.put("$GPGGA", new GgaSentenceParser());
        parsers.put("$GPGLL", new GllSentenceParser());
        parsers.put("$GPRMC", new RmcSentenceParser());
        parsers.put("$GPRMZ", new RmzSentenceParser());
        parsers.put("$GPVTG", new VtgSentenceParser());
    }


    // "ddmm.mmmm" plus hemisphere to signed degrees; Float.MAX_VALUE when unparsable
    public static float parseLatitude(String degreesMinutes, String hemisphere) {
        try {
            // For "4807.038" and "N": 48 + 7.038 / 60 = 48 + 0.1173, giving 48.1173.
            float degrees = Float.parseFloat(degreesMinutes.substring(0, 2));
            float minutes = Float.parseFloat(degreesMinutes.substring(2)) / 60.0F;
            float latitude = degrees + minutes;
            // Any hemisphere not starting with "S", including an empty one, leaves the value
            // positive.
            if (hemisphere.startsWith("S")) {
                latitude = -latitude;
            }
            return latitude;
        } catch (Exception e) {
            // Strings shorter than the degree digits fail in substring, and non-numeric text fails
            // in parseFloat; both end here.
            return Float.MAX_VALUE;
        }
    }

    // "dddmm.mmmm" plus hemisphere to signed degrees; Float.MAX_VALUE when unparsable
    public static float parseLongitude(String degreesMinutes, String hemisphere) {
        try {
            // Three degree digits, e.g. "01131.000" and "E" give 11 + 31.0 / 60 = 11.5167.
            float degrees = Float.parseFloat(degreesMinutes.substring(0, 3));
            float minutes = Float.parseFloat(degreesMinutes.substring(3)) / 60.0F;
            float longitude = degrees + minutes;
            if (hemisphere.startsWith("W")) {
                longitude = -longitude;
            }
            return longitude;
        } catch (Exception e) {
            return Float.MAX_VALUE;
        }
    }


    /**
     * Sets position, UTC time, fix quality and altitude; it is the only parser that changes
     * fixQuality, which drives the timestamping in parseNmea.
     */
    public static final class GgaSentenceParser implements SentenceParser {
        @Override
        public final boolean parse(String[] fields, NmeaLocation location) {
            // GGA fields: 1 time, 2-5 coordinates, 6 fix quality, 9 altitude. If a required field
            // is empty, the location is left unchanged.
            // Only the fix quality is read before that check, so a sentence without a fix (empty
            // coordinates, quality 0) clears it.
            if (fields.length >= 10 && !TextUtils.isEmpty(fields[6])) location.fixQuality = Integer.parseInt(fields[6]);
            if (fields.length < 10 ||
                    TextUtils.isEmpty(fields[1]) ||
                    TextUtils.isEmpty(fields[2]) ||
                    TextUtils.isEmpty(fields[3]) ||
                    TextUtils.isEmpty(fields[4]) ||
                    TextUtils.isEmpty(fields[5]) ||
                    TextUtils.isEmpty(fields[6]) ||
                    TextUtils.isEmpty(fields[9])) {
                return false;
            }

            float latitude = NmeaSentenceParser.parseLatitude(fields[2], fields[3]);
            if (latitude >= Float.MAX_VALUE) return false;

            float longitude = NmeaSentenceParser.parseLongitude(fields[4], fields[5]);
            if (longitude >= Float.MAX_VALUE) return false;

            // Both coordinates are checked before either setter runs, so a bad longitude never
            // leaves a new latitude paired with an old longitude.
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.utcTime = Float.parseFloat(fields[1]);
            location.fixQuality = Integer.parseInt(fields[6]);
            location.setAltitude(Float.parseFloat(fields[9]));

            return true;
        }
    }




    /**
     * Updates position and UTC time only, leaving fixQuality as the last GGA sentence set it, so
     * whether parseNmea stamps the time still depends on that earlier GGA.
     */
    public static final class GllSentenceParser implements SentenceParser {
        @Override
        public final boolean parse(String[] fields, NmeaLocation location) {
            // GLL fields: 1-4 coordinates, 5 time, 6 optional status. A status beginning with "V"
            // rejects the sentence, while a missing status is accepted.
            if (fields.length < 6 ||
                    TextUtils.isEmpty(fields[1]) ||
                    TextUtils.isEmpty(fields[2]) ||
                    TextUtils.isEmpty(fields[3]) ||
                    TextUtils.isEmpty(fields[4]) ||
                    TextUtils.isEmpty(fields[5]) ||
                    (fields.length > 6 && fields[6].startsWith("V"))) {
                return false;
            }

            float latitude = NmeaSentenceParser.parseLatitude(fields[1], fields[2]);
            if (latitude >= Float.MAX_VALUE) return false;

            float longitude = NmeaSentenceParser.parseLongitude(fields[3], fields[4]);
            if (longitude >= Float.MAX_VALUE) return false;

            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.utcTime = Float.parseFloat(fields[5]);
            return true;
        }
    }




    /**
     * The only parser that sets bearing, and one of two, with VTG, that set speed; it does not
     * touch fixQuality.
     */
    public static final class RmcSentenceParser implements SentenceParser {
        @Override
        public final boolean parse(String[] fields, NmeaLocation location) {
            // The status must be exactly "A", so a void "V" sentence or one with fewer than nine
            // fields changes nothing.
            if (fields.length < 9 ||
                    !"A".equals(fields[2]) ||
                    TextUtils.isEmpty(fields[1]) ||
                    TextUtils.isEmpty(fields[3]) ||
                    TextUtils.isEmpty(fields[4]) ||
                    TextUtils.isEmpty(fields[5]) ||
                    TextUtils.isEmpty(fields[6]) ||
                    TextUtils.isEmpty(fields[7]) ||
                    TextUtils.isEmpty(fields[8])) {
                return false;
            }

            // RMC fields: 1 time, 2 status, 3-6 coordinates, 7 speed, 8 bearing. Field 2 must be "A".
            float latitude = NmeaSentenceParser.parseLatitude(fields[3], fields[4]);
            if (latitude >= Float.MAX_VALUE) return false;

            float longitude = NmeaSentenceParser.parseLongitude(fields[5], fields[6]);
            if (longitude >= Float.MAX_VALUE) return false;

            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.utcTime = Float.parseFloat(fields[1]);
            // Speed is converted from knots to metres per second; bearing is stored as it
            // appears in the sentence.
            location.setSpeed(Float.parseFloat(fields[7]) * 0.514444F);
            // e.g. a speed field of 22.4 knots was stored above as 22.4 × 0.514444 ≈ 11.52 m/s.
            location.setBearing(Float.parseFloat(fields[8]));
            return true;
        }
    }


    /**
     * Reads field 1 as altitude with no unit conversion; GGA also writes altitude, and whichever
     * sentence arrives last wins.
     */
    public static final class RmzSentenceParser implements SentenceParser {
        @Override
        public final boolean parse(String[] fields, NmeaLocation location) {
            if (fields.length < 2 || TextUtils.isEmpty(fields[1])) {
                return false;
            }
            location.setAltitude(Float.parseFloat(fields[1]));
            return true;
        }
    }

    public static final class VtgSentenceParser implements SentenceParser {
        @Override
        public final boolean parse(String[] fields, NmeaLocation location) {
            // A sentence with fewer than six fields or an empty field 5 leaves speed unchanged; a
            // field 5 of 10.0 stores 5.14444 m/s.
            if (fields.length < 6 || TextUtils.isEmpty(fields[5])) {
                return false;
            }
            // Only field 5 is read, as speed in knots, converted to metres per second.
            location.setSpeed(Float.parseFloat(fields[5]) * 0.514444F);
            return true;
        }
    }

    /**
     * parseNmea ignores the returned flag, so false has no effect beyond whatever the parser
     * already wrote.
     */
    public interface SentenceParser {
        boolean parse(String[] fields, NmeaLocation location);
    }
}
