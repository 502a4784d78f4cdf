package app.location.report;

import java.util.HashMap;

/**
 * The report data kept between requests, by name. A request started with a valid licence clears
 * it (GeolocationClient.startGeolocation, under the cache's own monitor).
 */
public final class ReportCache extends HashMap<String, Object> {
    private static final ReportCache instance = new ReportCache();

    public static ReportCache getInstance() {
        return instance;
    }
}
