package app.location.report;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

/**
 * Android version tests of the location library.
 */
public final class CompatCheck {

    // GnssStatus and OnNmeaMessageListener (API 24).
    public static boolean isGnssSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    // GnssStatus.getConstellationType (API 24).
    public static boolean isConstellationSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    // Build.VERSION.SECURITY_PATCH and ConnectivityManager.getActiveNetwork (API 23).
    public static boolean isSecurityPatchSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean requiresRuntimePermissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    // ACCESS_BACKGROUND_LOCATION exists from API 29.
    public static boolean requiresBackgroundPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isAndroidQOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean isLocationEnabled(Context context) {
        if (context == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return lm != null && lm.isLocationEnabled();
        }
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF) != Settings.Secure.LOCATION_MODE_OFF;
    }
}
