package app.identity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;

import app.location.report.AppContext;

/**
 * The device id the location library reports (engine request, error log): the platform's
 * ANDROID_ID of this app, or "" before the library has a context.
 */
public final class DeviceIdentity {

    @SuppressLint("HardwareIds")
    public static String getDeviceId() {
        Context context = AppContext.getContext();
        if (context == null) {
            return "";
        }
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }
}
