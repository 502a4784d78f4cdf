/*
 * Probes whether SafetyNet classes can be used on this device. It catches Error as well as
 * Exception, so a missing class reports false instead of ending the process.
 */
package safetynet;

import android.content.Context;

import com.google.android.gms.safetynet.SafetyNet;

import app.location.report.GeoLogger;

public final class SafetyNetAvailability {

    public static boolean isSafetyNetAvailable(Context context) {
        try {
            SafetyNet.getClient(context);
        } catch (Error | Exception ignored) {
            GeoLogger.logInfo("No SafetyNet 1101 package found");
            return false;
        }
        return true;
    }

    public static boolean hasLegacyApi(Context context) {
        try {
            // Loads the class of SafetyNet.API through the context's class loader; if that load
            // fails, the method reports false.
            context.getClassLoader().loadClass(SafetyNet.API.getClass().getName());
        } catch (Error | Exception ignored) {
            GeoLogger.logInfo("No SafetyNet 780 package found");
            return false;
        }
        return true;
    }

}
