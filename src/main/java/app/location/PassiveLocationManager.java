/*
 * Holds a LocationManager and a listener that logs provider events and saves each reported
 * location as one semicolon-joined string under the "significant_locations" key through
 * ComparatorUtils.saveStrings. Both fields are public and start null. The stored record lists
 * provider, accuracy, altitude, bearing, latitude, longitude, speed, a time, elapsed realtime
 * nanos and a mock flag.
 */
package app.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;


import app.location.report.AppContext;
import app.location.report.ComparatorUtils;
import app.location.report.GeoLogger;

public final class PassiveLocationManager {

    public PassiveLocationListener listener;
    public LocationManager locationManager;

    public static final class PassiveLocationListener implements LocationListener {
        public PassiveLocationListener() {
        }

        @Override // android.location.LocationListener
        public final void onLocationChanged(Location location) {
            GeoLogger.logInfoWithTag("PassiveLocationManager", "PLM-onLocationChanged: " + location);
            Context context = AppContext.getContext();
            String[] values = new String[1];
            // The saved time is the wall-clock time when the callback runs, not
            // location.getTime(), so it records when the update was received.
            long currentTimeMillis = System.currentTimeMillis();
            // provider;accuracy;altitude;bearing;latitude;longitude;speed;time;elapsedNanos;mock
            values[0] = new StringBuilder(new StringBuilder(location.getProvider() + ";"
                    + location.getAccuracy() + ";" + location.getAltitude() + ";" + location.getBearing() + ";"
                    + location.getLatitude() + ";" + location.getLongitude() + ";" + location.getSpeed() + ";"
                    + currentTimeMillis + ";").append(location.getElapsedRealtimeNanos() + ";").toString())
                    .append(location.isFromMockProvider() ? "1" : "0").toString();
            // For a gps fix with accuracy 5.0 from a real provider, the single saved string starts
            // "gps;5.0;" and ends ";0", since mock locations end in "1".
            ComparatorUtils.saveStrings(context, "significant_locations", values);
        }

        @Override // android.location.LocationListener
        public final void onProviderDisabled(String provider) {
            GeoLogger.logInfoWithTag("PassiveLocationManager", "PLM-onProviderDisabled: " + provider);
        }

        @Override // android.location.LocationListener
        public final void onProviderEnabled(String provider) {
            GeoLogger.logInfoWithTag("PassiveLocationManager", "PLM-onProviderEnabled: " + provider);
        }

        @Override // android.location.LocationListener
        public final void onStatusChanged(String provider, int status, Bundle extras) {
            GeoLogger.logInfoWithTag("PassiveLocationManager", "PLM-onStatusChanged: " + status);
        }
    }

}
