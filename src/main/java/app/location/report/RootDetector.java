/*
 * Collects device signals from build properties, installed packages, files under executable search
 * directories, the output of an external command, the current call stack and the files listed for
 * this process, each signal tied to a numbered check id. detectRoot first rebuilds the shared
 * searchPaths set from PATH, extraPaths and a comma list in LocationSettings, and then runs every
 * check that the settings do not turn off. Each hit goes through appendDetail into a two-slot
 * detail array, is copied into GeolocationClient.requestExtras under its check id, and is returned
 * in a map keyed by id. Smaller helpers read the developer-options and mock-location settings and
 * look for marker files on external storage.
 */
package app.location.report;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import geolocation.client.GeolocationClient;
import geolocation.client.LocationSettings;

public final class RootDetector {
    /**
     * Serves as the starting value of both slots in every detail array and as the format pattern
     * for check 1's build string.
     */
    public final static String blank = new String(new byte[]{});
    /**
     * Name appended to each search directory by checks 7 and 8 to form the path that is probed.
     */
    public final static String binaryName = new String(new byte[]{115, 117});
    /**
     * Base file names for check 9, which adds the configured names after these in a LinkedHashSet.
     */
    public final static String[] romProcessNames = {
    };
    /**
     * Public and mutable; its entries are added after the PATH entries on every detectRoot call.
     */
    public static String[] extraPaths = {};
    /**
     * Shared state that detectRoot clears and refills on each call. Insertion order and
     * de-duplication come from the LinkedHashSet, so PATH entries come first and a directory
     * repeated later is not probed twice.
     */
    public static LinkedHashSet<String> searchPaths = new LinkedHashSet<>();

    /**
     * Joins new details into slot 0 with ':' and strips a leading separator, so the first entry
     * carries no prefix. Starting from "", adding "a" gives ":a" and then "a", and adding "b"
     * gives "a:b". Empty or null details are ignored. Callers must pass an array of at least two
     * non-null strings.
     */
    public static void appendDetail(String[] detail, String newDetail) {
        if (!TextUtils.isEmpty(newDetail)) {
            detail[0] += ":" + newDetail;
            if (detail[0].startsWith(":")) {
                detail[0] = detail[0].replaceFirst(":", "");
            }
        }

        // Slot 1 is extended by the shared blank constant under the same leading-separator rule,
        // and only when that constant is non-empty.
        if (!TextUtils.isEmpty(blank)) {
            detail[1] += "/" + blank;
            if (detail[1].startsWith("/")) {
                detail[1] = detail[1].replaceFirst("/", "");
            }

        }
    }

    /**
     * Normalizes each directory so that callers can append a bare file name. Null entries are
     * skipped, whitespace is trimmed and a trailing separator is added, so " /system/bin" is
     * stored as "/system/bin/".
     */
    public static void addPaths(String[] paths) {
        for (String path : paths) {
            if (path == null) {
                continue;
            }
            path = path.trim();
            if (!path.endsWith(File.separator)) {
                path += File.separator;
            }
            searchPaths.add(path);
        }
    }

    /**
     * Settings.Global needs API 17, so callers on older releases must guard this call. A setting
     * that is absent reads as the default 0, which returns false.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean isDevelopmentEnabled(Context context) {
        return Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1;
    }

    /**
     * Takes its resolver from the shared AppContext, not from a parameter. Writing the comparison
     * as "1".equals means a missing (null) setting returns false and does not throw.
     */
    public static boolean isMockLocationEnabled() {
        boolean isMock = false;
        isMock = "1".equals(Settings.Secure.getString(AppContext.getContext().getContentResolver(),
                Settings.Secure.ALLOW_MOCK_LOCATION));
        return isMock;
    }

    /**
     * Returns only the checks that found something, in the order they ran. Each value is the
     * two-slot detail array, whose slot 0 is the colon-joined list of matches. As a side effect,
     * each check that runs (other than 3) adds its id to GeolocationClient.activeRequests.
     */
    public static Map<String, String[]> detectRoot(LocationSettings settings) {
        // The set is static, so it is cleared first to keep directories from an earlier call out
        // of this scan.
        searchPaths.clear();
        String paths = System.getenv("PATH");
        addPaths(paths.split(File.pathSeparator));
        addPaths(extraPaths);

        // Checks listed in this set are skipped
        Set<String> enabledChecks = new HashSet<>();

        // The settings fields are read for the purposes used below, whatever their names suggest:
        // extra search directories, disabled check ids, build indicators, extra file names for
        // check 9, and absolute file paths for check 11.
        String securityCheckUrls = settings.safetynetUrl;
        String enabledSecurityChecks = settings.monitorRegions;
        String securityCheckFiles = settings.safetynetKey;
        String binaryFiles = settings.bleLocation;
        String rootStringsToDetect = settings.appPermissions;


        // Comma-separated directories from the configuration are added after PATH and extraPaths.
        // A failure while splitting or adding is only logged, so the scan goes on with the
        // directories it already has.
        if (securityCheckUrls != null && !securityCheckUrls.trim().isEmpty()) {
            try {
                addPaths(securityCheckUrls.split(","));
            } catch (Exception e) {
                e.printStackTrace();
                GeoLogger.logWarn("Can not extend the path from Configuration Service. Details: " + e.toString());
            }
        }

        // Ids are trimmed and blanks are dropped, so " 1, ,3" turns off checks 1 and 3.
        if (enabledSecurityChecks != null) {
            String[] str = enabledSecurityChecks.trim().split(",");
            for (int i = 0; i < str.length; i++) {
                if (str[i] != null) {
                    String str1 = str[i].trim();
                    if (!TextUtils.isEmpty(str1)) {
                        enabledChecks.add(str1);
                    }
                }
            }
        }


        Map<String, String[]> securityFingerprint = new LinkedHashMap<>();

        if (!enabledChecks.contains("1")) {
            GeolocationClient.activeRequests.add("1");
            GeoLogger.logInfo(new String(new byte[]{}) + "1.");
            String[] feDetection = {new String(blank), new String(blank)};

            // A null indicator setting leaves an empty list, so the loop below runs zero times and
            // check 1 reports nothing.
            final List<String> indicators = Arrays.asList(securityCheckFiles != null ? securityCheckFiles.split(",") : new String[0]);

            // Ten Build properties are formatted into one string and lowercased. Each indicator is
            // also lowercased before the contains test, so the match ignores case.
            String buildInfo = String.format(blank, Build.FINGERPRINT, Build.BOARD, Build.BOOTLOADER, Build.BRAND, Build.DEVICE, Build.HARDWARE, Build.MANUFACTURER, Build.MODEL, Build.PRODUCT, Build.TAGS)
                    .toLowerCase();

            for (String indicatorItem : indicators) {
                String indicatorName = indicatorItem.trim();
                if (!TextUtils.isEmpty(indicatorName)) {
                    if (buildInfo.contains(indicatorName.toLowerCase())) {
                        appendDetail(feDetection, indicatorName);
                        // Each match overwrites the extras entry with the joined string so far, so
                        // the entry always holds every match up to that point.
                        GeolocationClient.requestExtras.put("1", feDetection[0]);
                    }
                }
            }

            if (!TextUtils.isEmpty(feDetection[0])) {
                // The array is stored only when slot 0 is non-empty, so a check that finds nothing
                // has no key in the result.
                securityFingerprint.put("1", feDetection);
            }
        }

        if (!enabledChecks.contains("2")) {
            GeolocationClient.activeRequests.add("2");
            GeoLogger.logInfo(new String(new byte[]{}) + "2.");
            String[] rootDetection = {new String(blank), new String(blank)};
            PackageManager pm = AppContext.getContext().getPackageManager();
            List<PackageInfo> packages = pm.getInstalledPackages(0);
            String[] packageFragments = {};

            // Each installed package is looked up again with GET_META_DATA, and its name is tested
            // against every fragment. A package that cannot be resolved has its trace printed and
            // is skipped, and the loop moves on.
            for (PackageInfo packageInfo : packages) {

                try {
                    ApplicationInfo ai = pm.getApplicationInfo(
                            packageInfo.packageName, PackageManager.GET_META_DATA);
                    for (int j = 0; j < packageFragments.length; j++) {
                        String packageFragment = packageFragments[j];
                        if (ai.packageName.contains(packageFragment)) {
                            appendDetail(rootDetection, packageFragment);
                            GeolocationClient.requestExtras.put("2", rootDetection[0]);
                        }
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            if (!TextUtils.isEmpty(rootDetection[0])) {
                securityFingerprint.put("2", rootDetection);
            }
        }

        // Check 3 only logs. It is not added to activeRequests and never adds a result.
        if (!enabledChecks.contains("3")) {
            GeoLogger.logInfo(new String(new byte[]{}) + "3.");
            GeoLogger.logWarn(new String(new byte[]{}));
        }

        if (!enabledChecks.contains("4")) {
            GeolocationClient.activeRequests.add("4");
            GeoLogger.logInfo(new String(new byte[]{}) + "4.");
            String[] rootDetection = {new String(blank), new String(blank)};
            final String brand = new String(new byte[]{});
            // Compares the device brand to a fixed constant, ignoring case.
            if (Build.BRAND.equalsIgnoreCase(brand)) {
                appendDetail(rootDetection, brand);
                GeolocationClient.requestExtras.put("4", rootDetection[0]);
            }
            if (!TextUtils.isEmpty(rootDetection[0])) {
                securityFingerprint.put("4", rootDetection);
            }
        }

        if (!enabledChecks.contains("5")) {
            GeolocationClient.activeRequests.add("5");
            GeoLogger.logInfo(new String(new byte[]{}) + "5.");
            String[] rootDetection = {new String(blank), new String(blank)}; // Default RootDetection params
            final String firstProduct = new String(new byte[]{});
            // Three independent tests run on the product name, fingerprint and hardware. Each
            // match adds its own constant, and the extras entry for "5" is rewritten with the
            // longer joined string after each one.
            if (Build.PRODUCT.equalsIgnoreCase(firstProduct) || Build.FINGERPRINT.contains(firstProduct)) {
                appendDetail(rootDetection, firstProduct);
                GeolocationClient.requestExtras.put("5", rootDetection[0]);
            }
            final String secondProduct = new String(new byte[]{});
            if (Build.PRODUCT.equalsIgnoreCase(secondProduct)) {
                appendDetail(rootDetection, secondProduct);
                GeolocationClient.requestExtras.put("5", rootDetection[0]);
            }
            final String hardwareName = new String(new byte[]{});
            if (Build.HARDWARE.contains(hardwareName)) {
                appendDetail(rootDetection, hardwareName);
                GeolocationClient.requestExtras.put("5", rootDetection[0]);
            }
            if (!TextUtils.isEmpty(rootDetection[0])) {
                securityFingerprint.put("5", rootDetection);
            }
        }

        if (!enabledChecks.contains("7")) {
            GeolocationClient.activeRequests.add("7");
            GeoLogger.logInfo(new String(new byte[]{}) + "7.");
            String[] rootDetection = {new String(blank), new String(blank)};
            // Tests for a file named binaryName in each search directory and records its full
            // path. Two directories holding it give "dir1/name:dir2/name".
            for (String path : searchPaths) {
                String binaryToDetect = path + binaryName;
                if (new File(binaryToDetect).exists()) {
                    appendDetail(rootDetection, binaryToDetect);
                    GeolocationClient.requestExtras.put("7", rootDetection[0]);
                }
            }
            if (!TextUtils.isEmpty(rootDetection[0])) {
                securityFingerprint.put("7", rootDetection);
            }
        }

        if (!enabledChecks.contains("8")) {
            GeolocationClient.activeRequests.add("8");
            GeoLogger.logInfo(new String(new byte[]{}) + "8.");
            String binaryToDetect = binaryName;
            String[] rootDetection = {new String(blank), new String(blank)};
            final String command = new String(new byte[]{});
            String lineRead;
            // For each search directory an external command is run on the candidate path, and its
            // standard output is read line by line. A line that contains both "File: " and the
            // binary name counts as a hit for that directory.
            for (String path : searchPaths) {
                BufferedReader bufferedReader = null;
                try {
                    Process process = Runtime.getRuntime().exec(command + " " + path + binaryToDetect);
                    bufferedReader = new BufferedReader(
                            new InputStreamReader(process.getInputStream()));

                    while ((lineRead = bufferedReader.readLine()) != null) {
                        if (lineRead.contains("File: ") && lineRead.contains(binaryToDetect)) {
                            appendDetail(rootDetection, path + binaryToDetect);
                            GeolocationClient.requestExtras.put("8", rootDetection[0]);
                        }
                    }
                    bufferedReader.close();
                } catch (IOException e) {
                    if (bufferedReader != null) {
                        try {
                            bufferedReader.close();
                        } catch (IOException e1) {
                        }
                    }
                } finally {
                    if (bufferedReader != null) {
                        try {
                            bufferedReader.close();
                        } catch (IOException e2) {
                        }
                    }
                }
            }
            if (!TextUtils.isEmpty(rootDetection[0])) {
                securityFingerprint.put("8", rootDetection);
            }
        }

        if (!enabledChecks.contains("9")) {
            GeolocationClient.activeRequests.add("9");
            GeoLogger.logInfo(new String(new byte[]{}) + "9.");
            // The built-in names come first, and then the trimmed non-empty names from the
            // comma-separated setting. The set drops duplicates, so each name is probed once per
            // directory.
            Set<String> romNames = new LinkedHashSet<>();
            romNames.addAll(Arrays.asList(romProcessNames));
            String additionalRomNames = binaryFiles;
            if (!TextUtils.isEmpty(additionalRomNames)) {
                try {
                    String[] urls = additionalRomNames.split(",");
                    for (String url : urls) {
                        if (url != null) {
                            String item = url.trim();
                            if (!item.isEmpty()) {
                                romNames.add(item);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    GeoLogger.logWarn("Can not extend the rooted ROM processes from Configuration Service. Details: " + e.toString());
                }
            }
            String[] rootDetection = {new String(blank), new String(blank)};
            // Every directory is tried with every name, so 3 directories and 2 names make 6
            // existence tests. Each hit records the full path.
            for (String path : searchPaths) {
                for (String romName : romNames) {
                  if(new File(path + romName).exists()){
                    appendDetail(rootDetection, path + romName);
                    GeolocationClient.requestExtras.put("9", rootDetection[0]);
                  }
                }
            }
            if (!TextUtils.isEmpty(rootDetection[0])) {
                securityFingerprint.put("9", rootDetection);
            }
        }

        if (!enabledChecks.contains("10")) {
            GeolocationClient.activeRequests.add("10");
            GeoLogger.logInfo(new String(new byte[]{}) + "10.");
            String[] rootDetection = {new String(blank), new String(blank)};
            String watchedClassName = new String(new byte[]{});
            StackTraceElement[] elements = null;
            // The stack is marked only when the count reaches exactly two. With the pre-increment
            // and ==, a third or later matching frame does not add the detail again.
            final int framesExpected = 2;
            int framesDetected = 0;
            // Capture the current call stack
            try {
                throw new Exception();
            } catch (Exception e) {
                elements = e.getStackTrace();
            }

            for (StackTraceElement element : elements) {
                if (element.getClassName().equals(watchedClassName)) {
                    if (++framesDetected == framesExpected) {
                        final String frameDetail = new String(new byte[]{});
                        appendDetail(rootDetection, frameDetail);
                        GeolocationClient.requestExtras.put("10", rootDetection[0]);
                    }
                }
                // Three separate class and method pairs are compared against each frame. Each
                // matching frame adds its own constant, so a pair that appears several times is
                // recorded several times.
                if (element.getClassName().equals(new String(new byte[]{}))) {
                    if (element.getMethodName().equals(new String(new byte[]{}))) {
                        appendDetail(rootDetection, new String(new byte[]{}));
                        GeolocationClient.requestExtras.put("10", rootDetection[0]);
                    }
                }
                if (element.getClassName().equals(new String(new byte[]{}))) {
                    if (element.getMethodName().equals(new String(new byte[]{}))) {
                        appendDetail(rootDetection, new String(new byte[]{}));
                        GeolocationClient.requestExtras.put("10", rootDetection[0]);

                    }
                }
                if (element.getClassName().equals(new String(new byte[]{}))) {
                    if (element.getMethodName().equals(new String(new byte[]{}))) {
                        appendDetail(rootDetection, new String(new byte[]{}));
                        GeolocationClient.requestExtras.put("10", rootDetection[0]);
                    }
                }
            }
            // Look through the files mapped into this process
            try {
                final String pathPrefix = new String(new byte[]{});
                final String pathSuffix = new String(new byte[]{});
                final String firstSuffix = new String(new byte[]{});
                final String secondSuffix = new String(new byte[]{});
                Set<String> loadedFiles = new HashSet<>();
                // The file read is built from a fixed prefix, this process id and a fixed suffix.
                String mappedPath = pathPrefix + android.os.Process.myPid() + pathSuffix;
                BufferedReader mapReader = new BufferedReader(new FileReader(mappedPath));
                String mapLine;
                while ((mapLine = mapReader.readLine()) != null) {
                    if (mapLine.endsWith(firstSuffix) || mapLine.endsWith(secondSuffix)) {
                        // For lines ending in either suffix, the text after the last space is
                        // kept. The HashSet drops duplicates but gives no order, so the order of
                        // details from this part can differ between runs.
                        loadedFiles.add(mapLine.substring(mapLine.lastIndexOf(" ") + 1));
                    }
                }
                for (String loadedFile : loadedFiles) {
                    if (loadedFile.contains(new String(new byte[]{})) || loadedFile.contains(new String(new byte[]{}))) {
                        appendDetail(rootDetection, loadedFile);
                        GeolocationClient.requestExtras.put("10", rootDetection[0]);
                    }
                }
                mapReader.close();
            } catch (Exception ignored) {
            }
            if (!TextUtils.isEmpty(rootDetection[0])) {
                securityFingerprint.put("10", rootDetection);
            }
        }

        List<String> registryPaths = null;

        if (!enabledChecks.contains("11")) {
            GeolocationClient.activeRequests.add("11");
            GeoLogger.logInfo(new String(new byte[]{}) + "11.");
            String[] rootDetection = {new String(blank), new String(blank)};
            // Entries are absolute paths. A null setting gives an empty list, and the check then
            // reports nothing.
            registryPaths = Arrays.asList(rootStringsToDetect != null ? rootStringsToDetect.trim().split(",") : new String[0]);

          if (registryPaths.size() > 0) {
              for (String path : registryPaths) {
                  String pathName = path.trim();
                  // The trimmed path is used for the existence test, but the entry as configured,
                  // surrounding spaces included, is what gets recorded.
                  if (pathName.length() > 0 && new File(pathName).exists()) {
                      appendDetail(rootDetection, path);
                      GeolocationClient.requestExtras.put("11", rootDetection[0]);
                  }
              }
          }
          
            if (!TextUtils.isEmpty(rootDetection[0])) {
                securityFingerprint.put("11", rootDetection);
            }
        }

        return securityFingerprint;
    }

    /**
     * Checks two fixed names relative to the external storage root and returns the names (not full
     * paths) that exist, in check order. Each call builds a new list, which is empty when neither
     * file is present.
     */
    public static List<String> listStorageMarkers() {
        List<String> registryPaths = new LinkedList<>();

        final String firstMarker = new String(new byte[]{});
        final File firstFile = new File(Environment.getExternalStorageDirectory(), firstMarker);
        if (firstFile.exists()) {
            registryPaths.add(firstMarker);
        }

        final String secondMarker = new String(new byte[]{});
        final File secondFile = new File(Environment.getExternalStorageDirectory(), secondMarker);
        if (secondFile.exists()) {
            registryPaths.add(secondMarker);
        }

        return registryPaths;
    }
}
