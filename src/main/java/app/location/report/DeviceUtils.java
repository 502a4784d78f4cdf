package app.location.report;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.UiModeManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Point;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.ProxyInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

import app.location.data.AppChecker;
import app.location.data.AppInfo;
import app.location.sample.LocationSample;
import app.location.sample.SampleSet;

/**
 * Device, build, network and app facts written into the engine request (EngineRequestBuilder):
 * OS and screen, the app's own signature and version, debug flags, SELinux, usage stats, VPN,
 * proxy and DNS, running processes, mock locations and the installed-apps checker. Flags are
 * returned as the "1"/"0" text the request carries.
 */
public final class DeviceUtils {

    // ---- OS and hardware (read through an instance by the request builder) ----

    /** The ABIs the device runs, best first, comma-separated. */
    public String getSupportedAbis() {
        return TextUtils.join(",", Build.SUPPORTED_ABIS);
    }

    /** The default zone's current offset from UTC as "+hh:mm" / "-hh:mm". */
    public String getTimezoneOffset() {
        int offsetMinutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        char sign = offsetMinutes < 0 ? '-' : '+';
        offsetMinutes = Math.abs(offsetMinutes);
        return String.format(Locale.US, "%c%02d:%02d", sign, offsetMinutes / 60, offsetMinutes % 60);
    }

    public String getModelName() {
        return Build.MODEL;
    }

    public String getOsVersionName() {
        return Build.VERSION.RELEASE;
    }

    public String getSdkVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    /**
     * Major, minor and patch of the release ("14" gives 14, 0, 0), and the preview (beta) number
     * on a preview build, "" on a release build.
     */
    public String[] getOsVersionParts() {
        String[] parts = {"0", "0", "0", ""};
        String release = Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE.trim();
        String[] numbers = release.split("\\.");
        for (int i = 0; i < 3 && i < numbers.length; i++) {
            String digits = numbers[i].replaceAll("[^0-9].*$", "");
            if (!digits.isEmpty()) {
                parts[i] = digits;
            }
        }
        if (Build.VERSION.PREVIEW_SDK_INT > 0) {
            parts[3] = String.valueOf(Build.VERSION.PREVIEW_SDK_INT);
        }
        return parts;
    }

    // ---- Permissions and the app itself ----

    /** True only when every one of the permissions is granted to this app. */
    public static boolean hasAllPermissions(Context context, String[] permissions) {
        if (context == null) {
            return false;
        }
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Bytes as Base64 text without line breaks (the gzipped log in sys_log). */
    public static String bytesToString(byte[] bytes) {
        return bytes == null ? "" : Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Debug state of this app: [0] signed with the Android debug certificate, [1] built
     * debuggable, [2] a debugger attached; each "1" or "0".
     */
    public static String[] getBuildDebugFlags(Context context) {
        boolean debugSigned = false;
        for (X509Certificate certificate : signingCertificates(context, context.getPackageName())) {
            if (certificate.getSubjectX500Principal().getName().contains("CN=Android Debug")) {
                debugSigned = true;
            }
        }
        boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        boolean connected = Debug.isDebuggerConnected();
        return new String[]{flag(debugSigned), flag(debuggable), flag(connected)};
    }

    /** Package name, version code and version name of this app. */
    @SuppressWarnings("deprecation")
    public static String[] getAppVersionInfo(Context context) throws PackageManager.NameNotFoundException {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
        return new String[]{info.packageName, String.valueOf(versionCode), info.versionName == null ? "" : info.versionName};
    }

    /** The algorithm and the hex SHA-256 fingerprint of this app's signing certificate. */
    public static String[] getApkSignature() {
        Context context = AppContext.getContext();
        return context == null ? new String[]{"", ""} : signatureOf(context, context.getPackageName());
    }

    // ---- Screen ----

    /** The full display size in pixels, system bars included. */
    @SuppressWarnings("deprecation")
    public static Point getScreenResolution() {
        Point size = new Point();
        WindowManager windowManager = (WindowManager) AppContext.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            windowManager.getDefaultDisplay().getRealSize(size);
        } else {
            DisplayMetrics metrics = android.content.res.Resources.getSystem().getDisplayMetrics();
            size.set(metrics.widthPixels, metrics.heightPixels);
        }
        return size;
    }

    public static int getScreenDensity() {
        Context context = AppContext.getContext();
        DisplayMetrics metrics = context != null ? context.getResources().getDisplayMetrics()
                : android.content.res.Resources.getSystem().getDisplayMetrics();
        return metrics.densityDpi;
    }

    /** The current UI mode type: normal, desk, car, television, appliance, watch or vrheadset. */
    public static String getUiModeName() {
        UiModeManager manager = (UiModeManager) AppContext.getSystemService(Context.UI_MODE_SERVICE);
        int type = manager != null ? manager.getCurrentModeType() : Configuration.UI_MODE_TYPE_NORMAL;
        switch (type) {
            case Configuration.UI_MODE_TYPE_DESK:
                return "desk";
            case Configuration.UI_MODE_TYPE_CAR:
                return "car";
            case Configuration.UI_MODE_TYPE_TELEVISION:
                return "television";
            case Configuration.UI_MODE_TYPE_APPLIANCE:
                return "appliance";
            case Configuration.UI_MODE_TYPE_WATCH:
                return "watch";
            case Configuration.UI_MODE_TYPE_VR_HEADSET:
                return "vrheadset";
            default:
                return "normal";
        }
    }

    /**
     * Samsung DeX: Samsung's Configuration carries semDesktopModeEnabled, equal to its
     * SEM_DESKTOP_MODE_ENABLED constant while DeX runs. Other devices have neither field.
     */
    public static boolean isSamsungDexMode() {
        Context context = AppContext.getContext();
        if (context == null) {
            return false;
        }
        try {
            Configuration configuration = context.getResources().getConfiguration();
            Class<?> type = configuration.getClass();
            int enabled = type.getField("SEM_DESKTOP_MODE_ENABLED").getInt(type);
            int current = type.getField("semDesktopModeEnabled").getInt(configuration);
            return enabled == current;
        } catch (Exception e) {
            return false;
        }
    }

    // ---- Usage stats ----

    /** Whether this app's manifest asks for PACKAGE_USAGE_STATS. */
    public static boolean hasUsageStatsPermissionRequested(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            return info.requestedPermissions != null
                    && Arrays.asList(info.requestedPermissions).contains(Manifest.permission.PACKAGE_USAGE_STATS);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Whether the user allowed usage access to this app (an app-op, not a runtime grant). */
    @SuppressWarnings("deprecation")
    public static boolean hasUsageStatsPermission(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        if (appOps == null) {
            return false;
        }
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                context.getApplicationInfo().uid, context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * Packages used in the last intervalMillis, most recent first, comma-separated; "" without
     * usage access or use.
     */
    public static String getRecentlyUsedApps(Context context, int intervalMillis) {
        UsageStatsManager manager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (manager == null || !hasUsageStatsPermission(context)) {
            return "";
        }
        long now = System.currentTimeMillis();
        List<UsageStats> stats = manager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, now - intervalMillis, now);
        if (stats == null) {
            return "";
        }
        List<UsageStats> used = new ArrayList<>();
        for (UsageStats stat : stats) {
            if (stat.getLastTimeUsed() >= now - intervalMillis && stat.getTotalTimeInForeground() > 0) {
                used.add(stat);
            }
        }
        Collections.sort(used, (a, b) -> Long.compare(b.getLastTimeUsed(), a.getLastTimeUsed()));
        List<String> names = new ArrayList<>();
        for (UsageStats stat : used) {
            if (!names.contains(stat.getPackageName())) {
                names.add(stat.getPackageName());
            }
        }
        return TextUtils.join(",", names);
    }

    // ---- Files ----

    /** The comma-separated entries as given, blanks included; null or "" gives none. */
    public static List<String> splitCsv(String csv) {
        if (TextUtils.isEmpty(csv)) {
            return new ArrayList<>();
        }
        return new ArrayList<>(Arrays.asList(csv.split(",")));
    }

    /**
     * The paths that exist, in the given order. A relative path is looked up under the shared
     * storage root, as the storage markers are.
     */
    @SuppressWarnings("deprecation")
    public static List<String> getExistingFiles(List<String> paths) {
        List<String> found = new ArrayList<>();
        for (String path : paths) {
            String trimmed = path.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            File file = trimmed.startsWith("/") ? new File(trimmed)
                    : new File(Environment.getExternalStorageDirectory(), trimmed);
            if (file.exists()) {
                found.add(path);
            }
        }
        return found;
    }

    // ---- Mock locations ----

    /** Whether any collected fix of any provider came from a mock provider. */
    public static boolean hasMockLocationInSet(Map<String, SampleSet> samples) {
        if (samples == null) {
            return false;
        }
        for (SampleSet set : samples.values()) {
            if (set == null) {
                continue;
            }
            for (LocationSample sample : set) {
                if (isMock(sample.getLocation())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether any of the cached locations came from a mock provider. */
    public static boolean hasMockLocation(Map<String, Location> locations) {
        if (locations == null) {
            return false;
        }
        for (Location location : locations.values()) {
            if (isMock(location)) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    private static boolean isMock(Location location) {
        if (location == null) {
            return false;
        }
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? location.isMock() : location.isFromMockProvider();
    }

    // ---- Network ----

    public static boolean isWifiConnected() {
        NetworkCapabilities capabilities = activeCapabilities(AppContext.getContext());
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    @SuppressWarnings("deprecation")
    public static WifiInfo getWifiInfo() {
        Context context = AppContext.getContext();
        WifiManager wifi = context == null ? null
                : (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi != null ? wifi.getConnectionInfo() : null;
    }

    /** The transport of the active network: wifi, cellular, ethernet, bluetooth, vpn, other or none. */
    public static String getNetworkType(Context context) {
        NetworkCapabilities capabilities = activeCapabilities(context);
        if (capabilities == null) {
            return "none";
        }
        return transportName(capabilities);
    }

    /**
     * [0] some network is a VPN, [1] the active network's transport, [2] the active network is
     * the VPN; flags "1" or "0".
     */
    public static String[] getNetworkInterfaceInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean vpnConnected = false;
        for (Network network : manager.getAllNetworks()) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                vpnConnected = true;
            }
        }
        NetworkCapabilities active = manager.getNetworkCapabilities(manager.getActiveNetwork());
        String protocol = active != null ? transportName(active) : "none";
        boolean activeVpn = active != null && active.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        return new String[]{flag(vpnConnected), protocol, flag(activeVpn)};
    }

    /** Names of the interfaces that carry a VPN network. */
    public static ArrayList<String> getActiveInterfaceNames(Context context) {
        ArrayList<String> names = new ArrayList<>();
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (Network network : manager.getAllNetworks()) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            LinkProperties properties = manager.getLinkProperties(network);
            if (capabilities != null && properties != null && properties.getInterfaceName() != null
                    && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                names.add(properties.getInterfaceName().trim());
            }
        }
        return names;
    }

    /** [0] "True"/"False" whether a proxy is set, [1] its host, [2] its port ("" without one). */
    public static String[] getProxyInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        ProxyInfo proxy = manager.getDefaultProxy();
        String host = proxy != null ? proxy.getHost() : System.getProperty("http.proxyHost");
        String port = proxy != null ? String.valueOf(proxy.getPort()) : System.getProperty("http.proxyPort");
        if (TextUtils.isEmpty(host)) {
            return new String[]{"False", "", ""};
        }
        return new String[]{"True", host, port == null ? "" : port};
    }

    /** The DNS servers of the active network, comma-separated. */
    public static String getDnsServers(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties properties = manager.getLinkProperties(manager.getActiveNetwork());
        List<String> servers = new ArrayList<>();
        if (properties != null) {
            for (InetAddress address : properties.getDnsServers()) {
                servers.add(address.getHostAddress());
            }
        }
        return TextUtils.join(",", servers);
    }

    private static NetworkCapabilities activeCapabilities(Context context) {
        ConnectivityManager manager = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getNetworkCapabilities(manager.getActiveNetwork());
    }

    private static String transportName(NetworkCapabilities capabilities) {
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            return "vpn";
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return "wifi";
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return "cellular";
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return "ethernet";
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
            return "bluetooth";
        }
        return "other";
    }

    // ---- System ----

    /**
     * SELinux enforcing: the kernel's enforce flag when readable. Apps may not read it under an
     * enforcing policy, so an unreadable flag on a kernel with SELinux counts as enforcing.
     */
    public static boolean isSelinuxEnforcing() {
        File enforce = new File("/sys/fs/selinux/enforce");
        try (BufferedReader reader = new BufferedReader(new FileReader(enforce))) {
            String value = reader.readLine();
            return value != null && value.trim().equals("1");
        } catch (Exception e) {
            return new File("/sys/fs/selinux").exists();
        }
    }

    /** The build's identity and signing fields as JSON (tags test-keys, type userdebug ...). */
    public static String getBuildInfoJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("tags", Build.TAGS);
            json.put("type", Build.TYPE);
            json.put("fingerprint", Build.FINGERPRINT);
            json.put("brand", Build.BRAND);
            json.put("manufacturer", Build.MANUFACTURER);
            json.put("model", Build.MODEL);
            json.put("device", Build.DEVICE);
            json.put("product", Build.PRODUCT);
            json.put("hardware", Build.HARDWARE);
            json.put("board", Build.BOARD);
            json.put("bootloader", Build.BOOTLOADER);
            json.put("host", Build.HOST);
            json.put("user", Build.USER);
            json.put("id", Build.ID);
        } catch (Exception e) {
            GeoLogger.logWarn("Can not read the build info. Details: " + e.getMessage());
        }
        return json.toString();
    }

    /** The processes of this app that the system lists as running. */
    public static List<String> getRunningProcessNames() {
        List<String> names = new ArrayList<>();
        ActivityManager manager = (ActivityManager) AppContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager != null ? manager.getRunningAppProcesses() : null;
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                names.add(process.processName);
            }
        }
        return names;
    }

    // ---- Installed apps ----

    /**
     * Builds the installed-apps checker from the app_info settings: the app types to list
     * (comma-separated, "system", "user" or "all"), whether to read each app's installer, the
     * permissions to report (comma-separated), whether an app must request one of them to be
     * listed, and whether to read each app's signature.
     */
    public static AppChecker parseCertificates(String types, boolean installer, String permissions,
                                               boolean permissionsRequired, boolean signature) {
        AppChecker checker = new AppChecker();
        Context context = AppContext.getContext();
        if (context == null) {
            return checker;
        }
        List<String> wantedTypes = new ArrayList<>();
        for (String type : splitCsv(types)) {
            if (!type.trim().isEmpty()) {
                wantedTypes.add(type.trim().toLowerCase(Locale.US));
            }
        }
        List<String> wantedPermissions = new ArrayList<>();
        for (String permission : splitCsv(permissions)) {
            if (!permission.trim().isEmpty()) {
                wantedPermissions.add(permission.trim());
            }
        }
        PackageManager pm = context.getPackageManager();
        for (PackageInfo info : pm.getInstalledPackages(PackageManager.GET_PERMISSIONS)) {
            List<String> requested = info.requestedPermissions == null
                    ? new ArrayList<>() : Arrays.asList(info.requestedPermissions);
            boolean system = info.applicationInfo != null
                    && (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            if (!system && requested.contains("android.permission.ACCESS_MOCK_LOCATION")) {
                checker.getMockLocationApps().add(info.packageName);
            }
            String type = system ? "system" : "user";
            if (!wantedTypes.contains("all") && !wantedTypes.contains(type)) {
                continue;
            }
            List<String> held = new ArrayList<>();
            for (String permission : wantedPermissions) {
                if (requested.contains(permission)) {
                    held.add(permission);
                }
            }
            if (permissionsRequired && held.isEmpty()) {
                continue;
            }
            String[] appSignature = signature ? signatureOf(context, info.packageName) : new String[]{"", ""};
            checker.getInstalledAppInfos().add(new AppInfo(info.packageName, type,
                    installer ? installerOf(pm, info.packageName) : "",
                    TextUtils.join(",", held), appSignature[0], appSignature[1]));
        }
        return checker;
    }

    @SuppressWarnings("deprecation")
    private static String installerOf(PackageManager pm, String packageName) {
        try {
            String installer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? pm.getInstallSourceInfo(packageName).getInstallingPackageName()
                    : pm.getInstallerPackageName(packageName);
            return installer == null ? "" : installer;
        } catch (Exception e) {
            return "";
        }
    }

    /** "SHA-256" and the hex digest of the package's first signing certificate, or two "". */
    private static String[] signatureOf(Context context, String packageName) {
        List<X509Certificate> certificates = signingCertificates(context, packageName);
        if (certificates.isEmpty()) {
            return new String[]{"", ""};
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificates.get(0).getEncoded());
            return new String[]{"SHA-256", ByteEncoder.encode(digest)};
        } catch (Exception e) {
            return new String[]{"", ""};
        }
    }

    @SuppressWarnings("deprecation")
    private static List<X509Certificate> signingCertificates(Context context, String packageName) {
        List<X509Certificate> certificates = new ArrayList<>();
        try {
            PackageManager pm = context.getPackageManager();
            Signature[] signatures;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                signatures = info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
            } else {
                signatures = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            }
            if (signatures == null) {
                return certificates;
            }
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            for (Signature signature : signatures) {
                certificates.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(signature.toByteArray())));
            }
        } catch (Exception e) {
            GeoLogger.logWarn("Can not read the signing certificate of " + packageName + ". Details: " + e.getMessage());
        }
        return certificates;
    }

    private static String flag(boolean value) {
        return value ? "1" : "0";
    }
}
