package app.location.report;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import geolocation.client.ErrorCode;
import geolocation.client.PushRequest;

/**
 * Device facts and helpers the location library reads while it collects data: the step timings
 * of a request (elapsed-realtime milliseconds by step name), permissions, radios, adb, pinned
 * certificates, and the key material of the licence and engine ciphers.
 */
public final class DeviceInfo {

    public static long getElapsedRealtimeMillis() {
        return SystemClock.elapsedRealtime();
    }

    public static void putTimestamp(Map timings, String step, long millis) {
        timings.put(step, millis);
    }

    /** Stores the current elapsed-realtime milliseconds under the step name. */
    public static void recordTimestamp(Map timings, String step) {
        putTimestamp(timings, step, getElapsedRealtimeMillis());
    }

    /** The stored time of the step, or -1 when the map or the step is missing. */
    public static long getTimestamp(Map timings, String step) {
        if (timings == null) {
            return -1L;
        }
        Object value = timings.get(step);
        return value instanceof Long ? (Long) value : -1L;
    }

    public static boolean hasLocationPermission(Context context) {
        return context != null
                && (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    /** Before Android 10 the foreground grant covers the background too. */
    public static boolean hasBackgroundLocationPermission(Context context) {
        if (Build.VERSION.SDK_INT < 29) {
            return hasLocationPermission(context);
        }
        return context != null
                && context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** A location call refused by the system: ends the job with PERMISSIONS_NOT_GRANTED. */
    public static void onPermissionDenied() {
        throwPermissionsNotGranted();
    }

    public static void throwPermissionsNotGranted() {
        ErrorCode code = ErrorCode.PERMISSIONS_NOT_GRANTED;
        DeviceInfo.<RuntimeException>sneakyThrow(new PushRequest(code, code.message));
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> void sneakyThrow(Throwable e) throws E {
        throw (E) e;
    }

    public static boolean isBluetoothAvailable(Context context) {
        return context != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && bluetoothAdapter(context) != null;
    }

    public static boolean isBluetoothEnabled(Context context) {
        BluetoothAdapter adapter = bluetoothAdapter(context);
        try {
            return adapter != null && adapter.isEnabled();
        } catch (SecurityException e) {
            return false;
        }
    }

    private static BluetoothAdapter bluetoothAdapter(Context context) {
        BluetoothManager manager = context == null ? null : (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager != null ? manager.getAdapter() : null;
    }

    /** Asks the system for a Wi-Fi scan; false when there is no Wi-Fi service or it refuses. */
    @SuppressWarnings("deprecation")
    public static boolean startWifiScan() {
        WifiManager wifi = (WifiManager) AppContext.getSystemService(Context.WIFI_SERVICE);
        return wifi != null && wifi.startScan();
    }

    public static boolean isWifiAdapterOn() {
        WifiManager wifi = (WifiManager) AppContext.getSystemService(Context.WIFI_SERVICE);
        return wifi != null && wifi.isWifiEnabled();
    }

    public static boolean isAdbEnabled() {
        Context context = AppContext.getContext();
        return context != null && Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
    }

    /** The port adb listens on over the network (system property service.adb.tcp.port), or "". */
    public static String getAdbTcpPort() {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            Object port = properties.getMethod("get", String.class, String.class).invoke(null, "service.adb.tcp.port", "");
            return port != null ? port.toString() : "";
        } catch (Exception e) {
            return "";
        }
    }

    /** True when an established socket sits on the adb network port, i.e. adb is used remotely. */
    public static boolean hasRemoteConnection(List<NetConnections.Connection> connections, String adbPort) {
        if (connections == null || adbPort == null || adbPort.isEmpty()) {
            return false;
        }
        int port;
        try {
            port = Integer.parseInt(adbPort.trim());
        } catch (NumberFormatException e) {
            return false;
        }
        for (NetConnections.Connection connection : connections) {
            if (connection.localPort == port) {
                return true;
            }
        }
        return false;
    }

    /** The PEM blocks of the licence's https_ca as certificates; a block that fails to parse is skipped. */
    public static List<X509Certificate> parseCertificates(List<String> pemCertificates) {
        List<X509Certificate> certificates = new ArrayList<>();
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            for (String pem : pemCertificates) {
                try {
                    certificates.add((X509Certificate) factory.generateCertificate(
                            new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII))));
                } catch (Exception e) {
                    GeoLogger.logWarn("Can not parse certificate. Details: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            GeoLogger.logWarn("No X.509 certificate factory. Details: " + e.getMessage());
        }
        return certificates;
    }

    /*
     * The key material of the licence and engine ciphers is not part of this tree and none is
     * made: these give nothing usable, so every licence fails to decrypt and is refused.
     */
    public static String getCipherKey() {
        return "";
    }

    public static String getCipherIv() {
        return "";
    }

    public static String getLicenseKey() {
        return "";
    }

    public static String getLicenseSecret() {
        return "";
    }
}
