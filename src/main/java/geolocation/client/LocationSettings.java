/*
 * Holds the settings for one geolocation run as mostly public fields with plain getters. The long
 * constructor copies positional arguments into fields, converts two second counts to milliseconds,
 * caps one of them at maxBytes and splits a comma list of package names. Through loadErrorCodes it
 * also applies message and retry overrides to the shared ErrorCode constants. The four-argument
 * constructor builds a result that carries only an error category, detail, status and reason.
 * Because ErrorCode constants are global, overrides loaded by any instance stay in effect for
 * every later reader.
 */
package geolocation.client;

import android.text.TextUtils;
import android.util.SparseArray;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import app.location.report.GeoLogger;
import errors.ErrorCatalog;

public final class LocationSettings {
    /**
     * Error category of this result; the long constructor always leaves it at ErrorCode.NONE.
     */
    public ErrorCode connectionType;
    public String deviceId;
    public String detail;

    public boolean dnsCheck;
    public String engineKey;

    /**
     * Field initializers like this run before either constructor body, which may then overwrite
     * them.
     */
    public String engineUrl = "";
    public ArrayList<String> installedApps;
    public String reason;

    public int retryCount;

    public int retransmissionAttempts;
    public boolean rootCheck;

    public ErrorCode2 status;

    public boolean wifiIpEnabled;
    public double accuracy = 0.0D;
    public int maxGpsAccuracy;
    public int maxRetryTime;
    public int maxWifiAccuracy;

    public int minCellCount;
    public int minWifiAps;
    public int minWifiCount;
    public int gsmCount;
    public boolean geoMock;
    public boolean collectDeviceInfo;
    public boolean cellPrimary;
    public boolean useBackground;
    public int apiLevel;
    public boolean submitNonError;
    public boolean networkProvider;
    public boolean trueIpCellular;
    public boolean restartBle;
    public String appInfoType;
    public String appPermissions;
    public boolean safetynetEnabled;
    public String monitorRegionsData;
    public String apiConfig;
    public boolean safetynetCheck;
    public int scanInterval;
    public int rescanAttempts;
    public boolean reuseData;
    public boolean indoorEnabled;
    public boolean submitPorts;
    public boolean useHmac;
    public boolean allowCellular;
    public boolean sendInterfaceAddresses;
    public List<X509Certificate> certificates;
    public int timeout;
    public List<String> tags;
    public boolean logEnabled;
    public boolean submitWifi;
    public String phoneNumber;
    public boolean usePassive;
    public int gpsPeriod;
    public int indoorThreshold;
    /**
     * In milliseconds, because the constructor multiplies its seconds argument by 1000.
     */
    public int timeoutMs;
    public boolean submitGps;
    public boolean submitCpu;
    public String engineVersion;
    public boolean submitPackages;
    public boolean submitRom;
    public String safetynetKey;
    public String safetynetUrl;
    public int cap;
    public boolean geoFromCell;
    public boolean hasVpn;
    public int bleCount;
    public int indoorScanTime;
    public long cellRecordPeriod;
    public boolean useIp = false;
    public String engineIpUrl = "";
    public String userId;
    public String reasonText;
    public String phoneRestriction;
    public String reasonRestriction;
    public String userIdRestriction;
    public String customFieldRestriction;
    public String bleLocation;
    public String monitorRegions;
    public String deviceFeatures;
    public String customFieldsData;
    public int maxScanInterval;
    public int submitInterval;
    public boolean honeyPot;
    public int maxBytes;
    public int pollTimeout;
    public int batchSize;
    /**
     * Both constructors leave this null, so getErrorCode returns 32767 until a map is assigned to
     * this public field.
     */
    public HashMap<String, Integer> errorCodes;
    public JSONObject extra;
    /**
     * Read by the scanners and set by the configuration parser (CertificateStore) from the keys
     * named; they keep these ConfigKey defaults until then.
     * scanMode: android_indoor_enable_scan_location_data (0 no Wi-Fi scan, 1 beacon-led, 2 full).
     */
    public int scanMode = 1;
    /** ibeacon_uuid_list: comma-separated beacon UUIDs the beacon scanner keeps. */
    public String beaconUuid = "";
    /** android_indoor_max_beacon_scanning_interval, in ms; 0 means no upper bound. */
    public int maxBeaconScanningInterval = 0;
    /** android_require_background_location_permission. */
    public boolean requireBackgroundLocation = false;
    /** android_use_network_provider: network updates are asked for alongside the fused ones. */
    public boolean useNetwork = false;
    /** The location tracker's mode argument; no configuration key sets it, so it stays 0. */
    public int toleranceMeters = 0;

    /**
     * Parameters are positional and do not follow field order: paramString18 goes to
     * customFieldsData, paramBoolean20 to reuseData and paramBoolean21 to collectDeviceInfo near
     * the end, so each caller argument must match its position exactly. The certificate and tag
     * lists are stored as the same objects that were passed in.
     */
    public LocationSettings(String paramString1, String paramString2, String paramString3, boolean paramBoolean1, double paramDouble, List<X509Certificate> paramList, int paramInt1, List<String> paramList1, boolean paramBoolean2, boolean paramBoolean3, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7, int paramInt8, int paramInt9, int paramInt10, int paramInt11, int paramInt12, long paramLong, int paramInt13, boolean paramBoolean4, boolean paramBoolean5, boolean paramBoolean6, boolean paramBoolean7, boolean paramBoolean8, int paramInt14, int paramInt15, int paramInt16, int paramInt17, boolean paramBoolean9, boolean paramBoolean10, String paramString4, String paramString5, String paramString6, boolean paramBoolean11, boolean paramBoolean12, boolean paramBoolean13, String paramString7, String paramString8, int paramInt18, int paramInt19, boolean paramBoolean14, boolean paramBoolean15, boolean paramBoolean16, boolean paramBoolean17, boolean paramBoolean18, boolean paramBoolean19, String paramString9, String paramString10, int paramInt20, String paramString11, String paramString12, String paramString13, String paramString14, String paramString15, String paramString16, String paramString17, String paramString18, boolean paramBoolean20, boolean paramBoolean21, boolean paramBoolean22, boolean paramBoolean23, int paramInt21, boolean paramBoolean24, boolean paramBoolean25, boolean paramBoolean26, boolean paramBoolean27, String paramString19, String paramString20, SparseArray<String[]> paramSparseArray, String paramString21, boolean paramBoolean28, String paramString22, boolean paramBoolean29, boolean paramBoolean30, int paramInt22, int paramInt23, int paramInt24, String paramString23) {
        // The assignments below overwrite these defaults, except reason, detail, status,
        // errorCodes and extra, which keep these values.
        this.connectionType = ErrorCode.NONE;
        this.reason = "";
        this.detail = "";
        this.status = ErrorCode2.NONE;
        this.accuracy = 0.0D;
        this.certificates = null;
        this.deviceId = "";
        this.timeout = 0;
        this.tags = null;
        this.logEnabled = false;
        this.submitWifi = false;
        this.maxWifiAccuracy = 280;
        this.geoMock = false;
        this.phoneNumber = "";
        this.maxGpsAccuracy = 200;
        this.errorCodes = null;
        this.extra = null;
        // Catalogue pass. The later pass with paramSparseArray wins for any code present in both,
        // and codes absent from the argument keep the catalogue's overrides.
        loadErrorCodes(ErrorCatalog.messages);
        this.engineUrl = paramString1;
        this.engineIpUrl = paramString2;
        this.deviceId = paramString3;
        this.useIp = paramBoolean1;
        this.accuracy = paramDouble;
        this.certificates = paramList;
        this.timeout = paramInt1;
        this.tags = paramList1;
        this.logEnabled = paramBoolean2;
        this.submitWifi = paramBoolean3;
        this.minWifiAps = paramInt2;
        this.scanInterval = paramInt3;
        this.rescanAttempts = paramInt4;
        this.retransmissionAttempts = paramInt5;
        this.maxBytes = paramInt6;
        this.batchSize = paramInt7;
        this.minWifiCount = paramInt8;
        this.minCellCount = paramInt9;
        this.gsmCount = paramInt10;
        this.bleCount = paramInt11;
        this.indoorScanTime = paramInt12;
        this.cellRecordPeriod = paramLong;
        this.maxWifiAccuracy = paramInt13;
        this.useHmac = paramBoolean4;
        this.allowCellular = paramBoolean5;
        this.sendInterfaceAddresses = paramBoolean6;
        this.geoMock = paramBoolean7;
        this.usePassive = paramBoolean8;
        this.gpsPeriod = paramInt14;
        this.indoorThreshold = paramInt15;
        // Seconds to milliseconds, so 60 gives 60000; an argument above 2147483 overflows int.
        this.timeoutMs = (paramInt16 * 1000);
        this.pollTimeout = paramInt17;
        this.submitGps = paramBoolean9;
        this.submitCpu = paramBoolean10;
        this.phoneNumber = paramString4;
        this.engineKey = paramString5;
        this.engineVersion = paramString6;
        this.submitPackages = paramBoolean11;
        this.submitRom = paramBoolean12;
        this.submitPorts = paramBoolean13;
        this.safetynetKey = paramString7;
        this.safetynetUrl = paramString8;
        // The same scaling followed by a ceiling: 5 with maxBytes 4096 gives 5000, lowered to
        // 4096. maxBytes is assigned earlier so the ceiling is set by this point.
        this.cap = (paramInt18 * 1000);
        if (this.cap > this.maxBytes) {
            this.cap = this.maxBytes;
        }
        this.maxGpsAccuracy = paramInt19;
        this.indoorEnabled = paramBoolean14;
        this.wifiIpEnabled = paramBoolean15;
        this.geoFromCell = paramBoolean16;
        this.hasVpn = paramBoolean17;
        this.honeyPot = paramBoolean18;
        this.rootCheck = paramBoolean19;
        this.userId = paramString9;
        this.reasonText = paramString10;
        this.retryCount = paramInt20;
        this.phoneRestriction = paramString11;
        this.reasonRestriction = paramString12;
        this.userIdRestriction = paramString13;
        this.customFieldRestriction = paramString14;
        this.bleLocation = paramString15;
        this.monitorRegions = paramString16;
        this.deviceFeatures = paramString17;
        this.cellPrimary = paramBoolean22;
        this.useBackground = paramBoolean23;
        this.apiLevel = paramInt21;
        this.submitNonError = paramBoolean24;
        this.networkProvider = paramBoolean25;
        this.trueIpCellular = paramBoolean26;
        this.restartBle = paramBoolean27;
        this.appInfoType = paramString19;
        this.appPermissions = paramString20;
        // A null array here skips this pass, leaving only the catalogue's overrides in place.
        loadErrorCodes(paramSparseArray);
        this.connectionType = ErrorCode.NONE;
        this.monitorRegionsData = paramString21;
        this.dnsCheck = paramBoolean28;
        this.apiConfig = paramString22;
        this.safetynetEnabled = paramBoolean29;
        this.safetynetCheck = paramBoolean30;
        this.maxRetryTime = paramInt22;
        this.customFieldsData = paramString18;
        this.reuseData = paramBoolean20;
        this.submitInterval = paramInt23;
        this.maxScanInterval = paramInt24;
        // Builds the installed-apps list from a comma string. Null or empty gives an empty list,
        // and "a,b" gives [a, b]. Items are not trimmed, so "a, b" keeps " b", and split drops
        // trailing empty items.
        ArrayList localArrayList = new ArrayList();
        if (!TextUtils.isEmpty(paramString23)) {
            localArrayList.addAll(Arrays.asList(paramString23.split(",")));
        }
        this.installedApps = localArrayList;
        this.collectDeviceInfo = paramBoolean21;
    }

    /** Applies message and retry overrides (entries of {message, retry flag}) keyed by error code. */
    public final void loadErrorCodes(SparseArray<String[]> paramSparseArray) {
        ErrorCode[] arrayOfErrorCode = ErrorCode.values();
        int i = arrayOfErrorCode.length;
        int j = 0;
        // Visits each ErrorCode constant once and returns after the last; constants with no usable
        // entry keep their current message and retry flag.
        while (true) {
            if (j >= i) {
                return;
            }
            ErrorCode localErrorCode = arrayOfErrorCode[j];
            String sysMsg = null;
            if (paramSparseArray != null) {
                // Entries are matched by the constant's numeric code, not by its position in the
                // enum.
                int index = paramSparseArray.indexOfKey(localErrorCode.code);
                if (index >= 0) {
                    String[] arrayOfString = paramSparseArray.valueAt(index);
                    if (arrayOfString != null) {
                        // An entry needs at least a message and a retry string; shorter entries
                        // are skipped without a warning.
                        if (arrayOfString.length > 1) {
                            try {
                                sysMsg = arrayOfString[0].trim();
                                String sysRetry = arrayOfString[1].trim();
                                // Both parts must be non-empty after trimming, or the constant is
                                // left as it was. A retry value of "1" sets needRetry true, while
                                // "0" or a negative number sets it false.
                                if ((!TextUtils.isEmpty(sysMsg))
                                        && (!TextUtils.isEmpty(sysRetry))) {
                                    // parseInt runs before either assignment, so a non-numeric
                                    // retry value throws before anything changes and is only
                                    // logged; a null first string also ends in that catch.
                                    localErrorCode.needRetry = (Integer.parseInt(sysRetry) > 0);
                                    localErrorCode.message = sysMsg;
                                }
                            } catch (Exception e) {
                                GeoLogger.logWarn("Can not parse system error code " + localErrorCode.code + ". Details: " + e.getMessage());
                            }
                        }
                    }
                }
            }
            j++;
        }
    }

    /**
     * Error-result constructor: paramString1 is stored as detail and paramString2 as reason. Every
     * other field keeps the defaults set here or by the field initializers, and only the catalogue
     * overrides are applied.
     */
    public LocationSettings(ErrorCode paramErrorCode, String paramString1, ErrorCode2 paramErrorCode2, String paramString2) {
        this.connectionType = ErrorCode.NONE;
        this.reason = "";
        this.detail = "";
        this.status = ErrorCode2.NONE;
        this.accuracy = 0.0D;
        this.certificates = null;
        this.deviceId = "";
        this.timeout = 0;
        this.tags = null;
        this.logEnabled = false;
        this.submitWifi = false;
        this.maxWifiAccuracy = 280;
        this.geoMock = false;
        this.phoneNumber = "";
        this.maxGpsAccuracy = 200;
        this.errorCodes = null;
        this.extra = null;
        this.connectionType = paramErrorCode;
        this.reason = paramString2;
        this.detail = paramString1;
        this.status = paramErrorCode2;
        loadErrorCodes(ErrorCatalog.messages);
    }

    public final String getApiConfig() {
        return this.apiConfig;
    }

    public final boolean isSafetynetCheck() {
        return this.safetynetCheck;
    }

    public final String getMonitorRegionsData() {
        return this.monitorRegionsData;
    }

    public final boolean isIndoorEnabled() {
        return this.indoorEnabled;
    }

    public final boolean isTrueIpCellular() {
        return this.trueIpCellular;
    }

    public final boolean isRestartBle() {
        return this.restartBle;
    }

    public final JSONObject getExtra() {
        return this.extra;
    }

    /**
     * Any positive gpsPeriod counts as GPS enabled; 0 or a negative value turns it off.
     */
    public final boolean hasGps() {
        return this.gpsPeriod > 0;
    }

    public final String getDeviceFeatures() {
        return this.deviceFeatures;
    }

    public final double getAccuracy() {
        return this.accuracy;
    }

    public final boolean isCellPrimary() {
        return this.cellPrimary;
    }

    public final boolean isUseIp() {
        return this.useIp;
    }

    public final boolean isSubmitRom() {
        return this.submitRom;
    }

    public final boolean isNetworkProvider() {
        return this.networkProvider;
    }

    public final boolean isSubmitPackages() {
        return this.submitPackages;
    }

    public final boolean isSubmitPorts() {
        return this.submitPorts;
    }

    public final boolean isWifiIpEnabled() {
        return this.wifiIpEnabled;
    }

    /**
     * True only for a positive minimum cell count; hasMinWifi applies the same test to
     * minWifiCount.
     */
    public final boolean hasCellInfo() {
        return this.minCellCount > 0;
    }

    public final boolean hasMinWifi() {
        return this.minWifiCount > 0;
    }

    public final boolean isSubmitWifi() {
        return this.submitWifi;
    }

    /**
     * Returns the list object passed to the constructor, so changes made through it show up in
     * these settings.
     */
    public final List<String> getTags() {
        return this.tags;
    }

    /**
     * Returns the mapped code, or 32767 when the map is null or lacks the key; a key mapped to a
     * null Integer throws on unboxing.
     */
    public final int getErrorCode(String paramString) {
        if ((this.errorCodes != null) && (this.errorCodes.containsKey(paramString))) {
            return this.errorCodes.get(paramString);
        }
        return 32767;
    }

    public final boolean isGeoFromCell() {
        return this.geoFromCell;
    }

    public final boolean isGeoMock() {
        return this.geoMock;
    }

    public final int getRetryCount() {
        return this.retryCount;
    }

    public final int getMinWifiAps() {
        return this.minWifiAps;
    }

    public final boolean isAllowCellular() {
        return this.allowCellular;
    }

    public final boolean isReuseData() {
        return this.reuseData;
    }

    /**
     * Never null after the long constructor, but null after the four-argument one, which never
     * sets it.
     */
    public final List<String> getInstalledApps() {
        return this.installedApps;
    }

    public final boolean isHmacEnabled() {
        return this.useHmac;
    }

    public final boolean isSendInterfaceAddresses() {
        return this.sendInterfaceAddresses;
    }

    public final boolean isSafetynetEnabled() {
        return this.safetynetEnabled;
    }

    public final boolean isHoneyPot() {
        return this.honeyPot;
    }

    public final String getAppInfoType() {
        return this.appInfoType;
    }

    public final boolean isRootCheck() {
        return this.rootCheck;
    }

    public final boolean isDnsCheck() { return this.dnsCheck; }

    // members read by the request builder
    /**
     * android_indoor_return_successful_response: an indoor scan passes its success on to the
     * listener. Starts at the key's default until the configuration response sets it.
     */
    public boolean performCallback = ((Integer) ConfigKey.android_indoor_return_successful_response.value) > 0;
}
