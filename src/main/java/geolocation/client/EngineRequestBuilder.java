/*
 * Assembles one XML Document for a request to the GeoEngine server, covering device state, network
 * details, integrity checks, credentials and gathered location data. Callers first fill the public
 * fields: configRef and credentialsRef, the location maps through setLocationData, and cell towers
 * through setCellTowers. securityInfo and deviceInfo are filled by DeviceInfoCollectTask on a pool
 * thread while it holds lock, and the task then signals a Handler. buildRequest reads those
 * snapshots together with live device state and builds most tags inside their own try blocks. A
 * failure in a tag listed by the config is logged and named in a closing omitted_tags element; a
 * failure in any other tag aborts the build with UnexpectedException.
 */
package geolocation.client;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.wifi.WifiInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import app.identity.DeviceIdentity;
import app.location.CellInfo;
import app.location.GeofenceManager;
import app.location.NmeaLocation;
import app.location.RegionTracker;
import app.location.data.AppChecker;
import app.location.data.AppInfo;
import app.location.sample.SampleSet;
import app.location.report.AppContext;
import app.location.report.CompatCheck;
import app.location.report.DeviceUtils;
import app.location.report.GeoLogger;
import app.location.report.GzipCompressor;
import app.location.report.LocationXml;
import app.location.report.NetConnections;
import app.location.report.RootDetector;
import beacon.Beacon;
import safetynet.AttestationState;

/**
 * Build the request XML file to the GeoEngine server
 */

public final class EngineRequestBuilder {
    /**
     * Never assigned in this class. buildRequest and the collection task call get() on it
     * directly, so it must be set before either runs, and a cleared referent makes buildRequest
     * return null.
     */
    public WeakReference<LocationSettings> configRef = null;
    /**
     * Set by the constructor. When the client has been collected, buildRequest returns null, and
     * setDnsInfo and appendSafetyNet skip their work.
     */
    public WeakReference<GeolocationClient> clientRef = null;
    /**
     * Like configRef, never assigned here. buildRequest reads the API key, the token and the
     * version from its referent.
     */
    public WeakReference<LicenseParser> credentialsRef = null;
    /**
     * These three are replaced together by setLocationData. buildRequest hands them to the
     * location section and also checks scanResults and locations for mocked positions.
     */
    public NmeaLocation locationData = null;
    public Map<String, Location> locations = null;
    public Map<String, SampleSet> scanResults = null;


    /**
     * Passed unchanged, together with cellFlag, to LocationXml.appendLocationProviders.
     */
    public List<String> gpsFlag = null;
    public int cellFlag = 0;

    /**
     * Text of the last known IP address. ipError is its error code and goes into the ip tag's err
     * attribute, except that the SERVER_COMMUNICATION code is sent as 203 instead.
     */
    public String ipAddress = "";
    public int ipError = 0;
    /**
     * Same pairing as ipAddress and ipError. It is written to the cell_ip tag only when
     * config.isReuseData() is true.
     */
    public String cellIpAddress = "";
    public int cellError = 0;

    /**
     * Reported as has_bg_location_permission on operator_app: true gives "1" and false gives "0".
     */
    public boolean hasBgLocation = true;
    /**
     * Replaced through setCellTowers, which stores null rather than an empty list. It is passed
     * together with includeCells to the location section.
     */
    public ArrayList<CellInfo> cellTowers = null;
    public boolean includeCells = false;
    /**
     * Starts at -1 and changes only through setLastTimestamp. It is handed to the location
     * section.
     */
    public long lastTimestamp = -1;
    /**
     * Both fields stay null until DeviceInfoCollectTask creates them. Any tag that reads them
     * before then throws NullPointerException, and that exception goes through handleTagError.
     */
    public SecurityInfo securityInfo = null;
    public DeviceInfo deviceInfo = null;

    /**
     * Monitor held by DeviceInfoCollectTask while it fills securityInfo and deviceInfo.
     * buildRequest does not take this monitor.
     */
    public final Object lock = new Object();
    /**
     * Sequence number handed to the location section. The seq attribute of session_id uses the
     * seqNum argument instead.
     */
    public int seqNumber;

    /**
     * The client is held weakly, so this builder does not keep it alive.
     */
    public EngineRequestBuilder(GeolocationClient client) {
        clientRef = new WeakReference<>(client);
    }

    /**
     * Decides whether a failure while building tagName may be absorbed. When tagCollection
     * contains the name, the method logs the exception and returns the name, and the caller then
     * adds it to omitted_tags. When the list is null or lacks the name, the method throws
     * UnexpectedException carrying the cause and a message naming the tag. Example: with the list
     * ["dns"], a failure in "dns" returns "dns", but a failure in "tz" throws, and buildRequest's
     * rethrow ends the whole build.
     */
    public final String handleTagError(String tagName, Exception ex, List<String> tagCollection) throws UnexpectedException {
        if (tagCollection != null && tagCollection.contains(tagName)) {
            GeoLogger.logThrowable(
                    ex, "An exception while building <{0}> tag. Details: {1}", tagName, ex.getMessage());

            return tagName;

        } else {
            throw new UnexpectedException(ex,
                    new StringBuilder("An exception while building <")
                            .append(tagName)
                            .append("> tag. Details: ")
                            .append(ex.getMessage())
                            .toString());
        }
    }

    /**
     * Builds the whole request. It returns null when the config, the credentials or the client has
     * been collected; otherwise it returns a Document whose data root holds one element per
     * section. Each section runs in its own try, so one failure is absorbed through handleTagError
     * and recorded. An UnexpectedException is rethrown, and any other escaping exception is
     * wrapped in a new one. The config's boolean getters decide which optional sections run.
     * retryCount drives the log handling, and isInitialRequest adds initial_req and suppresses the
     * seq attribute.
     */
    @SuppressLint("SimpleDateFormat")
    public final Document buildRequest(final String sdkType,
                       int retryCount,
                       List beaconList,
                       long beaconScanDuration,
                       boolean isInitialRequest,
                       int initialRequest,
                       String sessionID,
                       boolean isBluetoothEnabled,
                       long assistElapse,
                       String callId,
                       int seqNum) throws UnexpectedException {

        try {
            // Names of sections that failed but were allowed to fail. They are written out, in
            // failure order, as the omitted_tags element at the end.
            List<String> omittedTags = new ArrayList<>();

            LocationSettings config = configRef.get();
            LicenseParser creds = credentialsRef.get();
            GeolocationClient client = clientRef.get();
            Element pssElement = null;

            // All three referents must still be alive. Otherwise nothing is built and the method
            // falls through to return null.
            if (config != null && creds != null && client != null) {
                // This list decides which failing tags handleTagError tolerates. A tag absent from
                // it turns any failure into UnexpectedException.
                List<String> disabledTags = config.getInstalledApps();
                DeviceUtils deviceChecker = new DeviceUtils();
                DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

                Document doc = docBuilder.newDocument();
                Element rootElement = doc.createElement("data");

                // Root attributes are set outside any per-tag try, so a failure in them is not
                // tolerated and is wrapped by the outer catch.
                rootElement.setAttribute("cache_elapse", assistElapse + "");

                /**
                 * Set initial_req
                 */
                if (isInitialRequest) {
                    try {
                        Element initialReq = doc.createElement("initial_req");

                        initialReq.setAttribute("session_id", sessionID);
                        // The text is the initialRequest counter plus one, so 0 is sent as "1" and
                        // 2 is sent as "3".
                        initialReq.appendChild(doc.createTextNode((initialRequest + 1) + ""));
                        rootElement.appendChild(initialReq);
                    } catch (Exception ex) {
                        this.handleTagError("initial_req", ex, disabledTags);
                        omittedTags.add("initial_req");
                    }
                }

                /**
                 * Set config_ver
                 */
                rootElement.setAttribute("config_ver", Double.toString(config.getAccuracy()));


                // append license version
                String credsVer;

                // A failing version lookup is only printed. license_ver is then set to an empty
                // string instead of aborting the build.
                try {
                    credsVer = String.valueOf(creds.getVersion());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    credsVer = "";
                }
                rootElement.setAttribute("license_ver", credsVer);

                /**
                 * Set bluetooth_adapter
                 */
                if (config.hasGps()) {
                    try {
                        Element bluetoothAdapter = doc.createElement("bluetooth_adapter");

                        // Both Bluetooth permissions are needed to report the adapter state.
                        // Without either one the tag holds "-1" rather than "1" or "0".
                        if (DeviceUtils.hasAllPermissions(AppContext.getContext(),
                                new String[]{"android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN"})) {
                            bluetoothAdapter.appendChild(doc.createTextNode(
                                    isBluetoothEnabled ? "1" : "0"
                            ));

                        } else {
                            bluetoothAdapter.appendChild(doc.createTextNode("-1"));
                        }

                        rootElement.appendChild(bluetoothAdapter);
                    } catch (Exception ex) {
                        this.handleTagError("bluetooth_adapter", ex, disabledTags);
                        omittedTags.add("bluetooth_adapter");
                    }
                }

                /**
                 * Set cpu_infos
                 */
                if (config.isNetworkProvider()) {
                    try {
                        Element cpuInfo = doc.createElement("cpu_infos");
                        // supported_abis is whatever string DeviceUtils reports. The whole tag is
                        // gated by config.isNetworkProvider().
                        cpuInfo.setAttribute("supported_abis", deviceChecker.getSupportedAbis());
                        rootElement.appendChild(cpuInfo);
                    } catch (Exception ex) {
                        this.handleTagError("cpu_infos", ex, disabledTags);
                        omittedTags.add("cpu_infos");
                    }
                }

                /**
                 * Set vpn_connection
                 */
                if (config.isHmacEnabled()) {
                    try {
                        Element vpnconnection = doc.createElement("vpn_connection");
                        // vpnInfo needs three entries, in the order connected flag, protocol,
                        // active. The task fills it only when config.useHmac is set, so a null
                        // array fails this tag.
                        vpnconnection.setAttribute("is_vpn_connected", deviceInfo.vpnInfo[0]);
                        vpnconnection.setAttribute("protocol", deviceInfo.vpnInfo[1]);
                        vpnconnection.setAttribute("active", deviceInfo.vpnInfo[2]);
                        rootElement.appendChild(vpnconnection);
                    } catch (Exception ex) {
                        this.handleTagError("vpn_connection", ex, disabledTags);
                        omittedTags.add("vpn_connection");
                    }
                }

                /**
                 * Set proxy
                 */
                if (config.isAllowCellular()) {
                    try {
                        Element proxy = doc.createElement("proxy");
                        // proxyInfo[0] becomes the text, and entries 1 and 2 become the host and
                        // port. The task fills the array only when config.allowCellular is set.
                        proxy.setAttribute("host", deviceInfo.proxyInfo[1]);
                        proxy.setAttribute("port", deviceInfo.proxyInfo[2]);
                        proxy.appendChild(doc.createTextNode(deviceInfo.proxyInfo[0]));

                        rootElement.appendChild(proxy);
                    } catch (Exception ex) {
                        this.handleTagError("proxy", ex, disabledTags);
                        omittedTags.add("proxy");
                    }
                }

                /**
                 * Set dns
                 */
                if (config.isHoneyPot()) {
                    try {
                        // setDnsInfo also writes into the client's shared hostAddresses and
                        // cancels its resolve task, so it has effects beyond this document.
                        setDnsInfo(doc, rootElement);
                    } catch (Exception ex) {
                        this.handleTagError("dns", ex, disabledTags);
                        omittedTags.add("dns");
                    }
                }

                /**
                 * Set safetynet
                 */
                if (config.isRootCheck()) {
                    try {
                        // appendSafetyNet also releases the client's checker and may record a
                        // timeout error on the shared attestation state.
                        appendSafetyNet(doc, rootElement);
                    } catch (Exception ex) {
                        this.handleTagError("safetynet", ex, disabledTags);
                        omittedTags.add("safetynet");
                    }
                }

                /**
                 * Set security info
                 */
                try {
                    Element securityElement = doc.createElement("security_info");

                    // The security patch string is added only when CompatCheck allows it. SELinux
                    // is always written from the collected securityInfo.
                    if (CompatCheck.isSecurityPatchSupported()) {
                        securityElement.setAttribute("fix_patch", android.os.Build.VERSION.SECURITY_PATCH);
                    }

                    securityElement.setAttribute("SELinux", securityInfo.selinux);
                    rootElement.appendChild(securityElement);
                } catch (Exception ex) {
                    this.handleTagError("security_info", ex, disabledTags);
                    omittedTags.add("security_info");
                }

                /**
                 * Set signature
                 */
                try {
                    Element signatureElement = doc.createElement("signature");

                    // signature holds the algorithm at index 0 and the value at index 1, as
                    // returned by DeviceUtils.getApkSignature in the collection task.
                    signatureElement.setAttribute("algo", securityInfo.signature[0]);
                    signatureElement.setTextContent(securityInfo.signature[1]);

                    rootElement.appendChild(signatureElement);
                } catch (Exception ex) {
                    this.handleTagError("signature", ex, disabledTags);
                    omittedTags.add("signature");
                }

                /**
                 * Set system logs
                 */
                String logs = "";

                try {
                    // Compressed form of the logs, used only for the sys_log tag. Further down it
                    // is replaced by either the raw logs or an empty string.
                    logs = DeviceUtils.bytesToString(GzipCompressor.gzipToBytes(GeoLogger.getLogs()));

                    List<String> logTags = config.getTags();
                    Boolean logBosInList = false;
                    /*
                     * Check the device id against the tags from the config
                     */
                    if (logTags != null && !logTags.isEmpty()) {
                        /*
                         * Check only on the first try
                         */
                        if (1 > retryCount) {
                            // The device id is matched against each configured tag ignoring case,
                            // and only when retryCount is below 1. The first match appends sys_log
                            // and stops the loop.
                            String deviceId = getSessionId();

                            for (String tag : logTags) {
                                if (deviceId.equalsIgnoreCase(tag)) {
                                    logBosInList = true;
                                    rootElement.appendChild(
                                            LocationXml.createTextElement(doc, "sys_log", logs)
                                    );
                                    break;
                                }
                            }
                        }
                    }

                    /*
                     * Drop the logs if they were already sent as sys_log on the first try
                     */
                    if (retryCount <= 0 && logBosInList) {
                        // When the compressed logs already went out as sys_log, no log text is
                        // kept. In every other case logs becomes the raw text, which session_id
                        // carries only when retryCount is above 0. Example: retryCount 0 with a
                        // matching tag gives sys_log and no log child. retryCount 2 gives no
                        // sys_log and a log child holding the raw text.
                        logs = "";
                    } else {
                        logs = GeoLogger.getLogs();
                    }
                } catch (Exception ex) {
                    this.handleTagError("sys_log", ex, disabledTags);
                    omittedTags.add("sys_log");
                }

                /**
                 * Set session_id with another info
                 */
                try {
                    Element sessionId = LocationXml.createTextElement(doc, "session_id", "");

                    // retry and id are set on every session_id. seq is added only when the request
                    // is not an initial one.
                    sessionId.setAttribute("retry", String.valueOf(retryCount)); // set the retry count
                    sessionId.setAttribute("id", callId); // set call id
                    if (!isInitialRequest) {
                        sessionId.setAttribute("seq", seqNum + "");
                    }

                    if (retryCount > 0) {
                        sessionId.appendChild(LocationXml.createTextElement(doc, "log", logs));
                    }
                    rootElement.appendChild(sessionId);
                } catch (Exception ex) {
                    this.handleTagError("session_id", ex, disabledTags);
                    omittedTags.add("session_id");
                }

                /**
                 * Set SystemProperties debug
                 */
                String[] debug;

                try {
                    // getBuildDebugFlags must return at least three entries, which map in order to
                    // debugSig, flag and connected.
                    debug = DeviceUtils.getBuildDebugFlags(AppContext.getContext());
                    Element debugElement = LocationXml.createTextElement(doc, "debug", "");

                    debugElement.setAttribute("debugSig", debug[0]);
                    debugElement.setAttribute("flag", debug[1]);
                    debugElement.setAttribute("connected", debug[2]);
                    rootElement.appendChild(debugElement);
                } catch (Exception ex) {
                    this.handleTagError("debug", ex, disabledTags);
                    omittedTags.add("debug");
                }

                /**
                 * Set operator_app
                 */
                try {
                    // Three entries are read: package name, version code and version name, in that
                    // order.
                    String[] appData = DeviceUtils.getAppVersionInfo(AppContext.getContext());
                    Element opApp = LocationXml.createTextElement(doc, "operator_app", "");

                    opApp.setAttribute("package_name", appData[0]);
                    opApp.setAttribute("ver_code", (appData[1]));
                    opApp.setAttribute("ver_name", appData[2]);
                    opApp.setAttribute("has_bg_location_permission", hasBgLocation ? "1" : "0");
                    rootElement.appendChild(opApp);
                } catch (Exception ex) {
                    this.handleTagError("operator_app", ex, disabledTags);
                    omittedTags.add("operator_app");
                }

                /**
                 * Set geoloation_timeout
                 */
                try {
                    // The client's rescan override is in milliseconds and is sent in whole
                    // seconds: 45000 gives "45". Any value under 1000, including a negative one,
                    // divides to 0 or less and gives null text.
                    int timeout = (client.getRescanOverride()) / 1000;
                    String timeText = timeout > 0 ? timeout + "" : null;
                    rootElement.appendChild(LocationXml.createTextElement(doc, "geolocation_timeout", timeText));
                } catch (Exception ex) {
                    this.handleTagError("geolocation_timeout", ex, disabledTags);
                    omittedTags.add("geolocation_timeout");
                }

                /**
                 * Set akey
                 */
                try {
                    // akey and token come from the credentials object; uname and reason come from
                    // the client.
                    rootElement.appendChild(LocationXml.createTextElement(doc, "akey", creds.getApiKey()));
                } catch (Exception ex) {
                    this.handleTagError("akey", ex, disabledTags);
                    omittedTags.add("akey");
                }

                /**
                 * Set token
                 */
                try {
                    rootElement.appendChild(LocationXml.createTextElement(doc, "token", creds.getToken()));
                } catch (Exception ex) {
                    this.handleTagError("token", ex, disabledTags);
                    omittedTags.add("token");
                }

                /**
                 * Set uname
                 */
                try {
                    rootElement.appendChild(LocationXml.createTextElement(doc, "uname", client.getUserId()));
                } catch (Exception ex) {
                    this.handleTagError("uname", ex, disabledTags);
                    omittedTags.add("uname");
                }

                /**
                 * Set reason
                 */
                try {
                    rootElement.appendChild(LocationXml.createTextElement(doc, "reason", client.getGeolocationReason()));
                } catch (Exception ex) {
                    this.handleTagError("reason", ex, disabledTags);
                    omittedTags.add("reason");
                }

                // Value written into the err attributes of ip and cell_ip in place of the
                // SERVER_COMMUNICATION code.
                final int errRateLimit = 203;

                /**
                 * Last known IP address information
                 */
                if (!config.isUseIp()) {
                    try {
                        // The ip tag is written only when config.isUseIp() is false. Example: when
                        // ipError equals the SERVER_COMMUNICATION code, err becomes 203; when
                        // ipError is 0, err is "0".
                        Element ipElement = LocationXml.createTextElement(doc, "ip", ipAddress);

                        int errorCode = ErrorCode.SERVER_COMMUNICATION.getCode();

                        ipElement.setAttribute("err", Integer.toString(ipError == errorCode ? errRateLimit : ipError));
                        rootElement.appendChild(ipElement);
                    } catch (Exception ex) {
                        this.handleTagError("ip", ex, disabledTags);
                        omittedTags.add("ip");
                    }
                }

                /**
                 * Set local cell ip address
                 */
                if (config.isReuseData()) {
                    try {
                        Element cellIp = LocationXml.createTextElement(doc, "cell_ip", cellIpAddress);

                        int errorCode = ErrorCode.SERVER_COMMUNICATION.getCode();

                        // Same mapping as for ip with the condition written the other way round:
                        // any cellError other than SERVER_COMMUNICATION's code is sent as it is.
                        cellIp.setAttribute("err", Integer.toString(cellError != errorCode ? cellError : errRateLimit));

                        rootElement.appendChild(cellIp);
                    } catch (Exception ex) {
                        this.handleTagError("cell_ip", ex, disabledTags);
                        omittedTags.add("cell_ip");
                    }
                }

                /**
                 * mac
                 */
                try {
                    // The collection task fills the mac field with DeviceIdentity.getDeviceId(),
                    // so this tag carries that id.
                    rootElement.appendChild(
                            LocationXml.createTextElement(doc, "mac", securityInfo.mac)
                    );
                } catch (Exception ex) {
                    this.handleTagError("mac", ex, disabledTags);
                    omittedTags.add("mac");
                }

                /**
                 * tz
                 */
                try {
                    // The text is the offset reported by DeviceUtils. time is the local clock to
                    // the millisecond with no zone, and elapsed is the device's elapsed-realtime
                    // count in milliseconds.
                    Element tz = LocationXml.createTextElement(doc, "tz", deviceChecker.getTimezoneOffset());

                    // The pattern is formatted with the default locale. The SimpleDateFormat lint
                    // warning is suppressed on the enclosing method.
                    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
                    Calendar cal = Calendar.getInstance();
                    String dateTime = formatter.format(cal.getTime());

                    tz.setAttribute("time", dateTime);
                    tz.setAttribute("elapsed", String.valueOf(app.location.report.DeviceInfo.getElapsedRealtimeMillis()));
                    rootElement.appendChild(tz);
                } catch (Exception ex) {
                    this.handleTagError("tz", ex, disabledTags);
                    omittedTags.add("tz");
                }

                /**
                 * os
                 */
                try {
                    Element os = LocationXml.createTextElement(doc,
                            "os", deviceChecker.getModelName() + " - " + deviceChecker.getOsVersionName());

                    os.setAttribute("device_name", deviceChecker.getModelName());
                    os.setAttribute("os_name", "Android");
                    os.setAttribute("api_level", deviceChecker.getSdkVersion());

                    // getOsVersionParts must return at least four entries. The fourth entry
                    // becomes beta_major only when it is non-empty.
                    String[] tokens = deviceChecker.getOsVersionParts();
                    os.setAttribute("major", tokens[0]);
                    os.setAttribute("minor", tokens[1]);
                    os.setAttribute("patch", tokens[2]);
                    if (!TextUtils.isEmpty(tokens[3])) {
                        os.setAttribute("beta_major", tokens[3]);
                    }

                    rootElement.appendChild(os);
                } catch (Exception ex) {
                    this.handleTagError("os", ex, disabledTags);
                    omittedTags.add("os");
                }

                /**
                 * lang
                 */
                try {
                    rootElement.appendChild(
                            LocationXml.createTextElement(doc, "lang", Locale.getDefault().toString())
                    );
                } catch (Exception ex) {
                    this.handleTagError("lang", ex, disabledTags);
                    omittedTags.add("lang");
                }

                /**
                 * sres
                 */
                try {
                    // The text is width "x" height, so 1080 and 2400 give "1080x2400". Density, UI
                    // mode and the DeX flag go into attributes.
                    Point resolution = DeviceUtils.getScreenResolution();
                    int dpi = DeviceUtils.getScreenDensity();
                    String uiMode = DeviceUtils.getUiModeName();
                    boolean isDexMode = DeviceUtils.isSamsungDexMode();

                    Element sresElement = LocationXml.createTextElement(
                            doc, "sres", resolution.x + "x" + resolution.y
                    );

                    sresElement.setAttribute("density", dpi + "");
                    sresElement.setAttribute("ui_mode", uiMode);
                    sresElement.setAttribute("dex", isDexMode ? "1" : "0");

                    rootElement.appendChild(sresElement);
                } catch (Exception ex) {
                    this.handleTagError("sres", ex, disabledTags);
                    omittedTags.add("sres");
                }

                /**
                 * processes
                 */
                try {
                    // processes is the comma-joined list of running process names collected by the
                    // task, or "" when none were found.
                    rootElement.appendChild(LocationXml.createTextElement(doc, "processes", deviceInfo.processes));
                } catch (Exception ex) {
                    this.handleTagError("processes", ex, disabledTags);
                    omittedTags.add("processes");
                }

                /**
                 * installed packages
                 */
                if (config.isSubmitPackages()) {
                    // The task fills installedPackages only when config.submitPackages is set.
                    // This tag is written only when config.isSubmitPackages() is true.
                    try {
                        rootElement.appendChild(
                                LocationXml.createTextElement(doc, "installed_packages", deviceInfo.installedPackages)
                        );
                    } catch (Exception ex) {
                        this.handleTagError("installed_packages", ex, disabledTags);
                        omittedTags.add("installed_packages");
                    }
                }

                /**
                 * device_features
                 */
                if (!TextUtils.isEmpty(config.getDeviceFeatures())) {
                    try {
                        Element deviceFeaturesElements = doc.createElement("device_features");

                        // deviceFeatureMap maps each feature name from the config to "1" or "0".
                        // When the map is null, the device_features element is still added, empty.
                        HashMap features = securityInfo.deviceFeatureMap;

                        if (features != null) {
                            for (Map.Entry feature : (Iterable<Map.Entry>) features.entrySet()) {
                                Element ele = LocationXml.createTextElement(doc,
                                        "feature", (String) feature.getValue());

                                ele.setAttribute("id", (String) feature.getKey());
                                deviceFeaturesElements.appendChild(ele);
                            }
                        }

                        rootElement.appendChild(deviceFeaturesElements);
                    } catch (Exception ex) {
                        this.handleTagError("device_features", ex, disabledTags);
                        omittedTags.add("device_features");
                    }
                }

                /**
                 * usage_apps
                 */
                int retryConfigCount = config.getRetryCount();
                // A positive retry count from the config both enables usage_apps and is sent as
                // its interval. The collection task used the same value to fetch the recent apps.
                if (retryConfigCount > 0) {
                    try {
                        Element usage_apps = LocationXml.createTextElement(doc, "usage_apps", deviceInfo.usageApps);
                        usage_apps.setAttribute("api", Build.VERSION.SDK_INT + "");
                        // has_permission tells whether usage-stats access was requested, and
                        // granted tells whether it is actually held.
                        boolean hasPermissionRequested = DeviceUtils.hasUsageStatsPermissionRequested(AppContext.getContext());
                        usage_apps.setAttribute("has_permission", hasPermissionRequested ? "1" : "0");
                        boolean hasPermission = DeviceUtils.hasUsageStatsPermission(AppContext.getContext());
                        usage_apps.setAttribute("granted", hasPermission ? "1" : "0");
                        usage_apps.setAttribute("interval", retryConfigCount + "");
                        rootElement.appendChild(usage_apps);
                    } catch (Exception ex) {
                        this.handleTagError("usage_apps", ex, disabledTags);
                        omittedTags.add("usage_apps");
                    }
                }

                /**
                 * device_uuid
                 */
                try {
                    // Holds ANDROID_ID, or null when the task had no context.
                    rootElement.appendChild(
                            LocationXml.createTextElement(doc, "device_uuid", deviceInfo.deviceUuid)
                    );
                } catch (Exception ex) {
                    this.handleTagError("device_uuid", ex, disabledTags);
                    omittedTags.add("device_uuid");
                }

                /**
                 * network_interfaces
                 */
                if (config.isGeoFromCell()) {
                    try {
                        // appendNetworkInterfaces catches the failures of its own loop, so this
                        // catch sees only errors from creating or appending the outer element.
                        appendNetworkInterfaces(doc, rootElement);
                    } catch (Exception ex) {
                        this.handleTagError("network_interfaces", ex, disabledTags);
                        omittedTags.add("network_interfaces");
                    }
                }

                /**
                 * emulators
                 */
                try {
                    Element envOfEmulators = doc.createElement("emulators");
                    // The config's app-info-type value is split as CSV into file paths. Only the
                    // paths that exist on the device come back.
                    List<String> emulatorFiles = DeviceUtils.getExistingFiles(DeviceUtils.splitCsv(config.getAppInfoType()));

                    // Each non-blank path is added with a leading comma, and then the first comma
                    // is removed. Example: ["/a", " ", "/b"] becomes "/a,/b". The emulators
                    // element is added even when nothing was found.
                    if (emulatorFiles.size() > 0) {
                        StringBuilder stringBuilder = new StringBuilder();
                        for (String file : emulatorFiles) {
                            if (file.trim().length() > 0) {
                                stringBuilder.append(",");
                                stringBuilder.append(file);
                            }
                        }
                        String result = stringBuilder.toString().replaceFirst(",", "");
                        if (!TextUtils.isEmpty(result.trim())) {
                            envOfEmulators.appendChild(LocationXml.createTextElement(doc, "found_path", result));
                        }
                    }

                    rootElement.appendChild(envOfEmulators);
                } catch (Exception ex) {
                    this.handleTagError("emulators", ex, disabledTags);
                    omittedTags.add("emulators");
                }

                /**
                 * Set mock_location
                 */
                boolean hasMockLocationFlag = config.isGeoMock();
                // Evaluated outside any try. A null securityInfo, deviceInfo or either of these
                // collections escapes to the outer catch and fails the whole build.
                boolean hasDeviceInfoStorage = !securityInfo.rootChecks.isEmpty() || !deviceInfo.deviceFeatures.isEmpty();
                boolean hasMockLocation = false;
                try {
                    Element mockLocEle = doc.createElement("mocked_location");

                    // The system mock-location setting is read only when
                    // CompatCheck.isSecurityPatchSupported() is false. The scan-result check, and
                    // the cached-location check when indoor is enabled, are then ORed in.
                    if (!CompatCheck.isSecurityPatchSupported()) {
                        hasMockLocation = RootDetector.isMockLocationEnabled();
                    }

                    hasMockLocation |= DeviceUtils.hasMockLocationInSet(scanResults);

                    if (config.isIndoorEnabled()) {
                        boolean hasMockLocationCustom = DeviceUtils.hasMockLocation(locations);
                        hasMockLocation |= hasMockLocationCustom;
                        // cached reports only the locations check, while the element text reports
                        // the combined result.
                        mockLocEle.setAttribute("cached", hasMockLocationCustom ? "1" : "0");
                    }

                    mockLocEle.appendChild(doc.createTextNode(hasMockLocation ? "1" : "0"));
                    rootElement.appendChild(mockLocEle);

                } catch (Exception e) {
                    this.handleTagError("mocked_location", e, disabledTags);
                    omittedTags.add("mocked_location");
                }

                /**
                 * rooted
                 */
                try {
                    // Equivalent to hasDeviceInfoStorage || (hasMockLocationFlag &&
                    // hasMockLocation). Example: with no root checks or storage markers, the
                    // geo-mock flag on and a mocked location, the result is "1". The same case
                    // with the flag off gives "0".
                    boolean isRooted = (!hasDeviceInfoStorage && (!hasMockLocationFlag || !hasMockLocation)) ? false : true;

                    Element rooted = doc.createElement("rooted");

                    rooted.appendChild(doc.createTextNode(isRooted ? "1" : "0"));
                    rootElement.appendChild(rooted);
                } catch (Exception ex) {
                    this.handleTagError("rooted", ex, disabledTags);
                    omittedTags.add("rooted");
                }


                /**
                 * anti_spoof
                 */
                try {
                    // anti_spoof
                    Element antiSpoofElement = null;
                    // env collects the feature children below and is then placed inside
                    // anti_spoof. If creating it failed, later appends to it throw and are handled
                    // by those sections' own catches.
                    Element envElement = null;

                    // env
                    try {
                        envElement = LocationXml.createTextElement(doc, "env", "");
                        envElement.setAttribute("os", "android");
                    } catch (DOMException e) {
                        this.handleTagError("env", e, disabledTags);
                        omittedTags.add("env");
                    }

                    // feature
                    try {
                        // deviceFeatures is the list of storage markers from RootDetector, joined
                        // with commas under the id bluestacks.
                        if (!deviceInfo.deviceFeatures.isEmpty()) {
                            // feature -> key, feature item
                            String featureItem = TextUtils.join(",", deviceInfo.deviceFeatures);

                            Element featureElement = LocationXml.createTextElement(doc, "feature", featureItem);
                            featureElement.setAttribute("id", "bluestacks");

                            // append env
                            envElement.appendChild(featureElement);
                        }

                        if (hasMockLocation) {
                            Element featureElement = LocationXml.createTextElement(doc, "feature", "");
                            featureElement.setAttribute("id", "ALLOW_MOCK_LOCATION");

                            // append env
                            envElement.appendChild(featureElement);
                        }

                        if (!securityInfo.rootChecks.isEmpty()) {

                            StringBuilder method = new StringBuilder();
                            StringBuilder path = new StringBuilder();
                            StringBuilder version = new StringBuilder();

                            // rootChecks maps each check name to a [path, version] pair, and the
                            // loop builds three parallel comma lists in the map's order. Example:
                            // k1 -> [p1, v1] and k2 -> [p2, v2] give method "k1,k2", path "p1,p2"
                            // and version "v1,v2", with replaceFirst removing each leading comma.
                            Iterator rootCheckItem = securityInfo.rootChecks.entrySet().iterator();
                            while (rootCheckItem.hasNext()) {
                                Map.Entry ent = (Map.Entry) rootCheckItem.next();
                                String checkPoint = (String) ent.getKey();
                                String[] resultItems = (String[]) ent.getValue();
                                method.append(',').append(checkPoint);
                                path.append(',').append(resultItems[0]);
                                version.append(',').append(resultItems[1]);
                            }

                            Element featureElement = LocationXml.createTextElement(doc, "feature", "");
                            featureElement.setAttribute("id", "rooted");
                            featureElement.setAttribute("method", method.toString().replaceFirst(",", ""));
                            featureElement.setAttribute("path", path.toString().replaceFirst(",", ""));
                            featureElement.setAttribute("version", version.toString().replaceFirst(",", ""));

                            // append env
                            envElement.appendChild(featureElement);
                        }
                    } catch (Exception ex) {
                        this.handleTagError("feature", ex, disabledTags);
                        omittedTags.add("feature");
                    }

                    // pss
                    try {
                        // pss carries fixed attributes only. If creating it fails, anti_spoof is
                        // built without it.
                        pssElement = LocationXml.createTextElement(doc, "pss", "");
                        pssElement.setAttribute("version", "1.0");
                        pssElement.setAttribute("ts", "0");
                        pssElement.setAttribute("os", "android");
                    } catch (Exception ex) {
                        this.handleTagError("pss", ex, disabledTags);
                        omittedTags.add("pss");
                    }

                    // anti_spoof
                    try {
                        antiSpoofElement = LocationXml.createTextElement(doc, "anti_spoof", "");

                        if (pssElement != null) {
                            antiSpoofElement.appendChild(pssElement);
                        }

                        // If envElement is null here, this call throws, and the whole anti_spoof
                        // section goes through the catch below.
                        antiSpoofElement.appendChild(envElement);
                        if (config.isRestartBle()) {
                            Element playingObj;
                            try {
                                playingObj = LocationXml.createTextElement(doc, "allow_playing", "0");
                                playingObj.setAttribute("has_check_root", "1");
                                playingObj.setAttribute("has_check_emulator", "1");
                                antiSpoofElement.appendChild(playingObj);
                            } catch (DOMException e) {
                                this.handleTagError("allow_playing", e, disabledTags);
                                omittedTags.add("allow_playing");
                            }
                        }

                        // The element is added only for a non-null, non-empty list. Each name
                        // becomes an app child carrying a name attribute.
                        List<String> mockLocationApps = deviceInfo.appChecker.getMockLocationApps();
                        if (mockLocationApps != null && !deviceInfo.appChecker.getMockLocationApps().isEmpty()) {
                            try {
                                Element mockLocationAppsElement = LocationXml.createTextElement(doc, "mock_location_apps", "");
                                for (String appName : (List<String>) deviceInfo.appChecker.getMockLocationApps()) {
                                    Element mockLocationAppElement = LocationXml.createTextElement(doc, "app", "");
                                    mockLocationAppElement.setAttribute("name", appName);

                                    mockLocationAppsElement.appendChild(mockLocationAppElement);
                                }
                                antiSpoofElement.appendChild(mockLocationAppsElement);
                            } catch (Exception ex) {
                                this.handleTagError("mock_location_apps", ex, disabledTags);
                                omittedTags.add("mock_location_apps");
                            }
                        }

                        // app_info is built only when config.getMonitorRegionsData() is non-empty.
                        // Its attributes echo the config options the collection task passed to
                        // DeviceUtils.parseCertificates, and each AppInfo becomes one app child.
                        if (!TextUtils.isEmpty(config.getMonitorRegionsData())) {
                            try {
                                Element appInfoElement = LocationXml.createTextElement(doc, "app_info", "");
                                appInfoElement.setAttribute("count", deviceInfo.appChecker.getInstalledAppInfos().size() + "");
                                appInfoElement.setAttribute("type", config.getMonitorRegionsData());
                                appInfoElement.setAttribute("installer", config.isDnsCheck() ? "ON" : "OFF");
                                appInfoElement.setAttribute("permissions", config.getApiConfig());
                                appInfoElement.setAttribute("permissions_required", config.isSafetynetEnabled() ? "ON" : "OFF");
                                appInfoElement.setAttribute("signature", config.isSafetynetCheck() ? "ON" : "OFF");

                                for (AppInfo appInfo : (List<AppInfo>) deviceInfo.appChecker.getInstalledAppInfos()) {
                                    Element appElement = LocationXml.createTextElement(doc, "app", appInfo.getName());
                                    appElement.setAttribute("type", appInfo.getType());
                                    appElement.setAttribute("installer", appInfo.getInstaller());
                                    appElement.setAttribute("permissions", appInfo.getPermissions());
                                    appElement.setAttribute("signatureAlgo", appInfo.getSignatureAlgo());
                                    appElement.setAttribute("signature", appInfo.getSignature());

                                    appInfoElement.appendChild(appElement);
                                }

                                antiSpoofElement.appendChild(appInfoElement);
                            } catch (Exception ex) {
                                this.handleTagError("app_info", ex, disabledTags);
                                omittedTags.add("app_info");
                            }
                        }

                        try {
                            boolean enabledDev = RootDetector.isDevelopmentEnabled(AppContext.getContext());
                            Element developerElement = doc.createElement("enabled_developer_mode");

                            developerElement.appendChild(doc.createTextNode(enabledDev ? "1" : "0"));
                            antiSpoofElement.appendChild(developerElement);
                        } catch (Exception ex) {
                            this.handleTagError("enabled_developer_mode", ex, disabledTags);
                            omittedTags.add("enabled_developer_mode");
                        }

                        if (config.isSubmitRom()) {
                            try {
                                // Host entries come from deviceInfo.hosts and are nested inside
                                // anti_spoof, not directly under the root.
                                appendHosts(doc, antiSpoofElement, deviceInfo.hosts);
                            } catch (Exception ex) {
                                this.handleTagError("hosts", ex, disabledTags);
                                omittedTags.add("hosts");
                            }
                        }

                        rootElement.appendChild(antiSpoofElement);
                    } catch (Exception ex) {
                        // handleTagError in the nested blocks throws UnexpectedException for
                        // untolerated tags. That exception is passed up unchanged rather than
                        // being treated as an anti_spoof failure.
                        if (ex instanceof UnexpectedException) {
                            throw (UnexpectedException) ex;
                        }

                        this.handleTagError("anti_spoof", ex, disabledTags);
                        omittedTags.add("anti_spoof");
                    }
                } catch (UnexpectedException ex) {
                    // The surrounding try only rethrows that exception; every other failure was
                    // handled inside it.
                    throw ex;
                }

                /**
                 * Set phone
                 */
                if (!"".equals(client.getUserPhone())) {
                    // phone is skipped only when the client's phone is exactly the empty string.
                    try {
                        rootElement.appendChild(
                                LocationXml.createTextElement(doc, "phone", client.getUserPhone())
                        );
                    } catch (Exception ex) {
                        this.handleTagError("phone", ex, disabledTags);
                        omittedTags.add("phone");
                    }
                }

                /**
                 * sdk
                 */
                try {
                    Element sdkElement = LocationXml.createTextElement(doc, "sdk", "");
                    sdkElement.setAttribute("v", "2.5.0");
                    // env is added only for a non-empty sdkType. h is "1" or "0" from
                    // config.isTrueIpCellular().
                    if (!"".equals(sdkType)) {
                        sdkElement.setAttribute("env", sdkType);
                    }
                    sdkElement.setAttribute("own", "android");
                    sdkElement.setAttribute("h", config.isTrueIpCellular() ? "1" : "0");
                    rootElement.appendChild(sdkElement);
                } catch (Exception ex) {
                    this.handleTagError("sdk", ex, disabledTags);
                    omittedTags.add("sdk");
                }

                /**
                 * Set custom field
                 */
                try {
                    Element customFields = doc.createElement("custom_fields");

                    // Each custom field entry becomes a custom_field element with its key as the
                    // id. Keys and values are cast to String, so a value of another type fails
                    // this tag.
                    Iterator customFieldsIt = client.getCustomFields().getFieldMap().entrySet().iterator();
                    while (customFieldsIt.hasNext()) {
                        Map.Entry customFieldPair = (Map.Entry) customFieldsIt.next();
                        Element customField = LocationXml.createTextElement(doc, "custom_field", (String) customFieldPair.getValue());
                        customField.setAttribute("id", (String) customFieldPair.getKey());
                        customFields.appendChild(customField);
                    }
                    rootElement.appendChild(customFields);
                } catch (Exception ex) {
                    this.handleTagError("custom_fields", ex, disabledTags);
                    omittedTags.add("custom_fields");
                }


                /**
                 * Set the beacon data
                 */
                if (config.hasGps()) {
                    try {
                        // beacons
                        Element beacons = LocationXml.createTextElement(doc, "beacons", "");

                        beacons.setAttribute("duration", String.valueOf(beaconScanDuration));
                        // restart_ble is "yes" or "no" from config.isCellPrimary(). beaconList is
                        // a raw list, and each of its items is cast to Beacon.
                        beacons.setAttribute("restart_ble", config.isCellPrimary() ? "yes" : "no");
                        if (beaconList != null) {
                            JSONObject regionData = config.getExtra();

                            for (int i = 0; i < beaconList.size(); i++) {
                                Beacon beacon = (Beacon) beaconList.get(i);
                                if (regionData != null && regionData.length() != 0) {
                                    try {
                                        // The calibration key joins UUID, major and minor with no
                                        // separator. A JSON error skips calibration only for that
                                        // beacon, which is still written. Calibration is set
                                        // before the beacon's distance is read.
                                        String id = beacon.getUuid() + beacon.getMajor() + beacon.getMinor();
                                        int defaultdistance = config.getErrorCode(id);
                                        beacon.setCalibration(
                                                regionData.getDouble("multiplier"),
                                                regionData.getDouble("power"),
                                                regionData.getDouble("intercept"),
                                                defaultdistance
                                        );

                                    } catch (JSONException ex) {
                                        ex.printStackTrace();
                                    }
                                }

                                Element beaconElement = LocationXml.createTextElement(doc, "beacon", "");
                                beaconElement.setAttribute("uuid", beacon.getUuid());
                                beaconElement.setAttribute("major", beacon.getMajor());
                                beaconElement.setAttribute("minor", beacon.getMinor());
                                beaconElement.setAttribute("distance", String.valueOf(beacon.getDistance()));
                                beaconElement.setAttribute("rssi", String.valueOf(beacon.getMeanRssi()));
                                beaconElement.setAttribute("txPower", String.valueOf(beacon.getTxPower()));
                                beacons.appendChild(beaconElement);
                            }
                        }

                        rootElement.appendChild(beacons);
                    } catch (Exception ex) {
                        this.handleTagError("beacons", ex, disabledTags);
                        omittedTags.add("beacons");
                    }
                }

                /**
                 * Connected wifi
                 */
                if (config.isSubmitWifi()) {
                    try {
                        String bssid = "";
                        String ssid = "";
                        // bssid and ssid stay empty unless Wi-Fi is connected and its info is
                        // readable. An "<unknown ssid>" value is dropped, and quotes are stripped,
                        // so "\"Home\"" becomes Home before sanitizeXml.
                        if (DeviceUtils.isWifiConnected()) {
                            WifiInfo wifiInfo = DeviceUtils.getWifiInfo();

                            if (wifiInfo != null) {
                                try {
                                    if (wifiInfo.getBSSID() != null) {
                                        bssid = wifiInfo.getBSSID();
                                    }

                                    if (!wifiInfo.getSSID().equalsIgnoreCase("<unknown ssid>")) {
                                        ssid = wifiInfo.getSSID().replaceAll("\"", "");
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }

                        // connected_wifi is written even when both values are empty. bssid is
                        // lowercased first.
                        Element wifiInfoElement = doc.createElement("connected_wifi");
                        wifiInfoElement.setAttribute("bssid", bssid.toLowerCase());
                        wifiInfoElement.setAttribute("ssid", LocationXml.sanitizeXml(ssid));
                        rootElement.appendChild(wifiInfoElement);
                    } catch (Exception ex) {
                        this.handleTagError("connected_wifi", ex, disabledTags);
                        omittedTags.add("connected_wifi");
                    }

                    /**
                     * device_connection_type
                     */
                    try {
                        // Sent under the same isSubmitWifi gate as connected_wifi, with its own
                        // try.
                        String connType = DeviceUtils.getNetworkType(AppContext.getContext());
                        Element devicetype = doc.createElement("device_connection_type");
                        devicetype.appendChild(doc.createTextNode(connType));
                        rootElement.appendChild(devicetype);
                    } catch (Exception ex) {
                        this.handleTagError("device_connection_type", ex, disabledTags);
                        omittedTags.add("device_connection_type");
                    }
                }

                /**
                 * Append the monitored_regions tag
                 */
                appendMonitoredRegions(omittedTags, config, disabledTags, doc, rootElement);

                /**
                 * location
                 */
                try {

                    // All location, scan, cell and timing data is delegated to this one call, and
                    // config.hasMinWifi() fills two of its parameters. An UnexpectedException from
                    // the call is rethrown before the general catch, so it is not reported as a
                    // LocationData failure.
                    LocationXml.appendLocationProviders(
                            doc,
                            rootElement,
                            omittedTags,
                            disabledTags,
                            locations,
                            scanResults,
                            locationData,
                            client.getExtras(),
                            client.getTimings(),
                            client.getScanner().getListener().getSatellites(),
                            deviceInfo.hosts,
                            config.getMinWifiAps(),
                            config.hasMinWifi(),
                            lastTimestamp,
                            config.hasMinWifi(),
                            config.hasCellInfo(),
                            cellTowers,
                            includeCells,
                            seqNumber,
                            config.isSubmitPorts(),
                            securityInfo.extra,
                            config.isWifiIpEnabled(),
                            gpsFlag,
                            cellFlag
                    );

                } catch (UnexpectedException ex) {
                    throw ex;
                } catch (Exception ex) {
                    this.handleTagError("LocationData", ex, disabledTags);
                    omittedTags.add("LocationData");
                }

                /**
                 * Set omitted tags
                 */
                try {
                    // Failed names are joined with commas in failure order: for example, dns then
                    // tz give name="dns,tz". Nothing is added when no tag failed, and errors here
                    // are only logged, never thrown.
                    if (!omittedTags.isEmpty()) {
                        StringBuilder tagNames = new StringBuilder("");

                        for (String omittedTag : omittedTags) {
                            if (tagNames.length() > 0) {
                                tagNames.append(',');
                            }
                            tagNames.append(omittedTag);
                        }

                        Element oTagsElement = doc.createElement("omitted_tags");
                        oTagsElement.setAttribute("name", tagNames.toString());
                        rootElement.appendChild(oTagsElement);
                    }
                } catch (Exception ex) {
                    GeoLogger.logThrowable(
                            ex, "An exception while building <{0}> tag. Details: {1}",
                            "omitted_tags", ex.getMessage());
                }

                // The root is attached to the document last, after all of its children are in
                // place.
                doc.appendChild(rootElement);
                return doc;
            }

        } catch (UnexpectedException ex) {
            throw ex;
        } catch (Exception ex) {
            // Any other exception, including one caused by a null configRef or credentialsRef, is
            // wrapped with the original as its cause.
            throw new UnexpectedException(
                    ex,
                    new StringBuilder("An exception while building the request data to the GeoEngine. Details: ")
                            .append(ex.getMessage())
                            .toString()
            );
        }

        // Reached only when one of the three weak references had been cleared.
        return null;
    }

    /**
     * Adds monitored_regions only when settings.customFieldsData is non-empty. With background
     * permission, it lists each loaded region with its id, position, radius, and enter and exit
     * times; without it, the element is empty with err="203". Failures follow the same
     * handleTagError rule, and the tag name is added to tags.
     */
    public final void appendMonitoredRegions(List<String> tags, LocationSettings settings, List<String> installedApps, Document doc, Element rootEle) throws UnexpectedException {
        if (!TextUtils.isEmpty(settings.customFieldsData)) {
            try {
                Element monitoredRegions = doc.createElement("monitored_regions");

                // hasBackgroundPermission is read from the shared GeofenceManager instance before
                // its lock is taken.
                if (GeofenceManager.getInstance().hasBackgroundPermission) {
                    GeofenceManager manager = GeofenceManager.getInstance();
                    List<RegionTracker> regions;
                    try {
                        // loadRegions runs under the manager's lock, which the finally block
                        // releases even when loading throws.
                        manager.lock.lock();
                        regions = manager.loadRegions();
                    } finally {
                        manager.lock.unlock();
                    }

                    if (regions != null) {
                        for (RegionTracker region : regions) {
                            Element monitoredRegion = doc.createElement("monitored_region");
                            monitoredRegion.setAttribute("id", region.region.name);
                            monitoredRegion.setAttribute("lat", region.region.latitude + "");
                            monitoredRegion.setAttribute("lon", region.region.longitude + "");
                            monitoredRegion.setAttribute("radius", region.region.radius + "");
                            // A time of -1 or less means no such event and is sent as an empty
                            // attribute. Any other value is written as a decimal, so 1700000 stays
                            // "1700000".
                            String enterTime = region.enterMillis > -1L ? region.enterMillis + "" : "";
                            String exitTime = region.exitMillis > -1L ? region.exitMillis + "" : "";
                            monitoredRegion.setAttribute("enter_ts", enterTime);
                            monitoredRegion.setAttribute("exit_ts", exitTime);
                            monitoredRegions.appendChild(monitoredRegion);
                        }
                    }
                } else {
                    monitoredRegions.setAttribute("err", "203");
                }

                rootEle.appendChild(monitoredRegions);

            } catch (Exception e) {
                handleTagError("monitored_regions", e, installedApps);
                tags.add("monitored_regions");
            }
        }
    }

    /**
     * Lists each up interface from deviceInfo.networkInterfaces with its flags and addresses, then
     * writes count and appends the element to rootElement. A failure during iteration is logged,
     * and the element is still appended with the count reached so far.
     */
    public final void appendNetworkInterfaces(Document doc, Element rootElement) {
        Element networkInterfacesElement = doc.createElement("network_interfaces");
        int interfaceCount = 0;
        try {
            NetworkInterface netInt;

            // The manager is used only to look up the active network's interface name.
            ConnectivityManager cM = (ConnectivityManager) AppContext.getContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            for (Iterator interfaceIt = deviceInfo.networkInterfaces.iterator(); interfaceIt.hasNext(); ) {
                netInt = (NetworkInterface) interfaceIt.next();

                // Null interfaces and interfaces that are down are skipped and are not counted.
                if (netInt != null && netInt.isUp()) {
                    Element networkInterfaceElement = doc.createElement("network_interface");
                    String interfaceName = netInt.getName();
                    if (interfaceName == null) {
                        interfaceName = "";
                    }
                    networkInterfaceElement.setAttribute("name", interfaceName);
                    String displayName = netInt.getDisplayName();
                    if (displayName == null) {
                        displayName = "";
                    }
                    networkInterfaceElement.setAttribute("display_name", displayName);

                    // When CompatCheck allows it, an interface is active if its name or display
                    // name equals the active network's interface name, ignoring case and
                    // surrounding spaces. Otherwise active is empty, and with no active interface
                    // name it is "0".
                    if (CompatCheck.isSecurityPatchSupported()) {
                        // No link properties without an active network
                        LinkProperties linkProperties = cM.getLinkProperties(cM.getActiveNetwork());
                        String interfaceNameActive = linkProperties != null ? linkProperties.getInterfaceName() : null;
                        boolean isActiveIf = false;
                        if (interfaceNameActive != null) {
                            interfaceNameActive = interfaceNameActive.trim();
                            isActiveIf = interfaceNameActive.equalsIgnoreCase(interfaceName.trim()) ||  interfaceNameActive.equalsIgnoreCase(displayName.trim());
                        }
                        networkInterfaceElement.setAttribute("active", isActiveIf ? "1" : "0");
                    } else {
                        networkInterfaceElement.setAttribute("active", "");
                    }


                    // vpnNames is filled by the task only when config.submitWifi was set. A null
                    // list makes this line throw, which ends the loop through the outer catch.
                    boolean vpnConnected = (this.deviceInfo.vpnNames.contains(interfaceName.trim()) || this.deviceInfo.vpnNames.contains(displayName.trim()));
                    networkInterfaceElement.setAttribute("vpn", vpnConnected ? "1" : "0");
                    // Each flag query can throw SocketException. In that case only that attribute
                    // is left empty, and the interface is still listed.
                    try {
                        networkInterfaceElement.setAttribute("up", netInt.isUp() ? "1" : "0");
                    } catch (SocketException ex) {
                        networkInterfaceElement.setAttribute("up", "");
                    }

                    try {
                        networkInterfaceElement.setAttribute("loopback", netInt.isLoopback() ? "1" : "0");
                    } catch (SocketException ex) {
                        networkInterfaceElement.setAttribute("loopback", "");
                    }

                    try {
                        networkInterfaceElement.setAttribute("multicast", netInt.supportsMulticast() ? "1" : "0");
                    } catch (SocketException ex) {
                        networkInterfaceElement.setAttribute("multicast", "");
                    }

                    try {
                        networkInterfaceElement.setAttribute("p2p", netInt.isPointToPoint() ? "1" : "0");
                    } catch (SocketException ex) {
                        networkInterfaceElement.setAttribute("p2p", "");
                    }

                    networkInterfaceElement.setAttribute("virtual", netInt.isVirtual() ? "1" : "0");
                    try {
                        networkInterfaceElement.setAttribute("mtu", netInt.getMTU() + "");
                    } catch (SocketException ex) {
                        networkInterfaceElement.setAttribute("mtu", "");
                    }

                    try {
                        // Each address gets its text form, its host names, and one "1"/"0"
                        // attribute per InetAddress classification. An error here drops only the
                        // remaining addresses of this interface.
                        for (Iterator addressIt = Collections.list(netInt.getInetAddresses()).iterator(); addressIt.hasNext(); ) {
                            InetAddress nIA = (InetAddress) addressIt.next();

                            if (nIA != null) {
                                Element inetAddressElement = doc.createElement("inet_address");
                                inetAddressElement.setAttribute("ha", nIA.getHostAddress());
                                // getHostName and getCanonicalHostName may perform reverse name
                                // lookups, so this loop can wait on the network.
                                inetAddressElement.setAttribute("hn", nIA.getHostName());
                                inetAddressElement.setAttribute("chn", nIA.getCanonicalHostName());
                                inetAddressElement.setAttribute("iala", nIA.isAnyLocalAddress() ? "1" : "0");
                                inetAddressElement.setAttribute("illa", nIA.isLinkLocalAddress() ? "1" : "0");
                                inetAddressElement.setAttribute("ilba", nIA.isLoopbackAddress() ? "1" : "0");
                                inetAddressElement.setAttribute("imcg", nIA.isMCGlobal() ? "1" : "0");
                                inetAddressElement.setAttribute("imcll", nIA.isMCLinkLocal() ? "1" : "0");
                                inetAddressElement.setAttribute("imcnl", nIA.isMCNodeLocal() ? "1" : "0");
                                inetAddressElement.setAttribute("imcol", nIA.isMCOrgLocal() ? "1" : "0");
                                inetAddressElement.setAttribute("imcsl", nIA.isMCSiteLocal() ? "1" : "0");
                                inetAddressElement.setAttribute("imca", nIA.isMulticastAddress() ? "1" : "0");
                                inetAddressElement.setAttribute("isla", nIA.isSiteLocalAddress() ? "1" : "0");
                                networkInterfaceElement.appendChild(inetAddressElement);
                            }
                        }
                    } catch (Exception e) {
                        GeoLogger.logWarn("Can not get inet addresses. Details: " + e.getMessage());
                    }

                    networkInterfacesElement.appendChild(networkInterfaceElement);
                    interfaceCount++;
                }
            }
        } catch (Exception ex) {
            GeoLogger.logWarn("Can not get network interfaces. Details: " +
                    ex.getMessage());
        }

        // count equals the number of network_interface children appended above.
        networkInterfacesElement.setAttribute("count", "" + interfaceCount);
        rootElement.appendChild(networkInterfacesElement);
    }

    /**
     * Appends a hosts element to the given parent with one host per connection. ports joins the
     * local and remote endpoints with a comma, process_name holds the owning process, and the text
     * is the remote address.
     */
    public final void appendHosts(Document doc, Element hostsElement, List<NetConnections.Connection> connections) {
        Element hosts = doc.createElement("hosts");
        for (NetConnections.Connection c : connections) {

            Element host = doc.createElement("host");
            host.setAttribute("ports", c.localEndpoint() + "," + c.remoteEndpoint());
            host.setAttribute("process_name", c.processName);
            host.appendChild(doc.createTextNode(c.remoteAddress));

            hosts.appendChild(host);
        }
        hostsElement.appendChild(hosts);
    }

    /**
     * Writes the collected DNS servers into slot 0 of the client's hostAddresses while holding its
     * monitor, and cancels the client's resolve task. It then reads slots 1 and 2 for the domain
     * and ip attributes. dns_servers itself comes straight from deviceInfo.extraInfo.
     */
    public final void setDnsInfo(Document doc, Element rootElement) {
        GeolocationClient client = clientRef.get();
        if (client != null) {
            String dnsServers = deviceInfo.extraInfo;

            synchronized (client.hostAddresses) {
                client.hostAddresses[0] = dnsServers;
            }

            // The resolve task is cancelled before slots 1 and 2 are read.
            client.cancelResolveTask();

            String[] dns = (client.hostAddresses == null) ? new String[]{"", "", ""}
                    : client.hostAddresses;

            Element dnsElement = doc.createElement("dns");
            dnsElement.setAttribute("dns_servers", deviceInfo.extraInfo);
            dnsElement.setAttribute("domain", dns[1]);
            dnsElement.setAttribute("ip", dns[2]);
            rootElement.appendChild(dnsElement);
        } else {
            GeoLogger.logWarn("Can not append DNS info. Details: null GeoComplyClient");
        }
    }

    /**
     * Drops the client's attestation checker and settles a final error on the shared
     * AttestationState, then writes a safetynet element. The detailed result attributes are
     * included only when the state's pending flag is set.
     */
    public final void appendSafetyNet(Document doc, Element rootElement) {
        GeolocationClient client = clientRef.get();

        if (client != null) {
            client.safetyNetChecker = null;
            // Only the client's reference is dropped; System.gc() is a request to the runtime, not
            // a guarantee of collection.
            System.gc();

            AttestationState safetyNetState = client.safetyNetState;
            String errMsg = safetyNetState.getError();
            // An existing error is kept. Otherwise, a state that is not verified gets "Attestation
            // timeout", and a verified state with an empty signatureValid gets "Verification
            // timeout". A re-read under the state's lock that no longer shows both verification
            // and a signature gets "Timeout". If none of these applies, the error stays empty.
            if (errMsg.isEmpty()) {
                if (!safetyNetState.isVerified()) {
                    errMsg = "Attestation timeout";
                    safetyNetState.setError(errMsg);
                } else {
                    boolean hasSignature;
                    synchronized (safetyNetState) {
                        hasSignature = !TextUtils.isEmpty(safetyNetState.signatureValid);
                    }
                    if (!hasSignature) {
                        errMsg = "Verification timeout";
                        safetyNetState.setError(errMsg);
                    } else {
                        boolean timeoutCheck = false;
                        synchronized (safetyNetState) {
                            if (safetyNetState.isVerified()) {
                                synchronized (safetyNetState) {
                                    timeoutCheck = !TextUtils.isEmpty(safetyNetState.signatureValid);
                                }
                            }
                        }
                        if (!timeoutCheck) {
                            errMsg = "Timeout";
                            safetyNetState.setError(errMsg);
                        }
                    }
                }
            }

            boolean imported;
            // Fields shared with other threads are read inside the state's monitor, one block per
            // read.
            synchronized (safetyNetState) {
                imported = safetyNetState.pending;
            }

            Element safetynetElement = doc.createElement("safetynet");
            safetynetElement.setAttribute("imported", imported ? "true" : "false");

            String key;
            synchronized (safetyNetState) {
                key = safetyNetState.apiKey;
            }
            safetynetElement.setAttribute("apiKey", key);

            if (imported) {
                // The nonce and its match flag are read without the monitor. The remaining result
                // fields are each read in their own synchronized block.
                safetynetElement.setAttribute("nonce", safetyNetState.getNonce());
                safetynetElement.setAttribute("isNonceMatched", safetyNetState.nonceMatched ? "true" : "false");

                synchronized (safetyNetState) {
                    safetynetElement.setAttribute("timestampMs", safetyNetState.timestampMs);
                }

                synchronized (safetyNetState) {
                    safetynetElement.setAttribute("apkPackageName", safetyNetState.apkPackageName);
                }

                synchronized (safetyNetState) {
                    safetynetElement.setAttribute("ctsProfileMatch", safetyNetState.ctsProfileMatch);
                }

                synchronized (safetyNetState) {
                    safetynetElement.setAttribute("basicIntegrity", safetyNetState.basicIntegrity);
                }

                synchronized (safetyNetState) {
                    safetynetElement.setAttribute("isValidSignature", safetyNetState.signatureValid);
                }
            }

            // extraInfo carries the final error text, which is empty when attestation completed in
            // time.
            safetynetElement.setAttribute("extraInfo", safetyNetState.getError());
            rootElement.appendChild(safetynetElement);
        }
    }

    /**
     * Map the code received from the server to an error code
     *
     * @param code The received code.
     * @return The matching error code
     */
    public static ErrorCode mapErrorCode(int code) {
        // Example: 99 and 5 both give SERVER_COMMUNICATION, 0 and 1 give NONE, and an unlisted
        // code such as 4 gives UNEXPECTED.
        switch (code) {
            case 5:
            case 99:
                return ErrorCode.SERVER_COMMUNICATION;
            case 6:
                return ErrorCode.DISABLED_SOLUTION;
            case 10:
                return ErrorCode.CLIENT_SUSPENDED;
            case 13:
                return ErrorCode.LICENSE_EXPIRED;
            case 17:
                return ErrorCode.INVALID_HMAC;
            case 0:
            case 1:
                return ErrorCode.NONE;
            case 2:
                return ErrorCode.CLIENT_LICENSE_UNAUTHORIZED;
            case 3:
                return ErrorCode.INVALID_CUSTOM_FIELDS;
            default:
                return ErrorCode.UNEXPECTED;
        }
    }

    /**
     * The returned id is the key buildRequest matches against the configured log tags.
     */
    public final String getSessionId() {
        return DeviceIdentity.getDeviceId();
    }


    /**
     * Transform the Document to human-readable XML
     *
     * @param doc Document.
     * @return The human-readable XML
     * @throws TransformerException
     */
    public final String transformToString(Document doc) throws TransformerException {

        // A new transformer is made on each call. The INDENT setting adds only line breaks and
        // indentation; the content is unchanged.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();

        transformer.setOutputProperty(OutputKeys.INDENT, "yes");

        StringWriter output = new StringWriter();
        StreamResult stResult = new StreamResult(output);
        DOMSource source = new DOMSource(doc);

        transformer.transform(source, stResult);

        String returnString = output.toString();

        try {
            // StringWriter.close has no effect on text already taken from it. A resulting
            // IOException is only logged.
            output.close();

        } catch (IOException ioE) {
            GeoLogger.logThrowable(
                    ioE,
                    "Can not close the writer when transform the XML data for engine request. Details: {0}",
                    ioE.getMessage());
        }

        return returnString;
    }

    /**
     * Synchronized on this builder, not on the lock field.
     */
    public final synchronized void setLastTimestamp(long ts) {
        this.lastTimestamp = ts;
    }

    /**
     * Collect device info asynchronously
     *
     * @param handler Handler object to send message when finish collecting devices asynchronously
     * @param code    Message code.
     */
    public final void collectDeviceInfoAsync(Handler handler, int code) {
        // The handler and the code reach the task as params[0] and params[1]. The handler receives
        // message 116 when collection ends, whether it succeeded or failed.
        new DeviceInfoCollectTask(this).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, handler, code
        );
    }

    /**
     * An existing list is cleared in place and refilled from towers; a missing one is created. A
     * null or empty input leaves cellTowers null, so an empty list is never kept. Example: three
     * towers keep the same list object with three entries, while an empty input drops it.
     */
    public final synchronized void setCellTowers(List<CellInfo> towers) {
        GeoLogger.logInfo("Import list celltowers");
        ArrayList<CellInfo> current = this.cellTowers;
        if (current != null) {
            current.clear();
        } else {
            this.cellTowers = new ArrayList<>();
        }
        if (towers != null && towers.size() > 0) {
            this.cellTowers.addAll(towers);
        } else {
            this.cellTowers = null;
        }
    }

    /**
     * The three references are stored exactly as passed; buildRequest reads them later.
     */
    public final void setLocationData(Map<String, Location> locations, Map<String, SampleSet> scanResults, NmeaLocation locationData) {
        this.scanResults = scanResults;
        this.locationData = locationData;
        this.locations = locations;
    }

    /*********************************************************************************************
     * Inner class - DeviceInfoCollectTask
     *********************************************************************************************/

    /**
     * The custom AsyncTask that let the SDK can collect the device info asynchronously
     */
    public static final class DeviceInfoCollectTask extends AsyncTask<Object, Integer, Object> {
        /**
         * Held weakly, so a pending task does not keep the builder alive. If the builder was
         * collected, the task fails inside its try and still notifies the handler.
         */
        public WeakReference<EngineRequestBuilder> engineRef;

        /**
         * Prepare for calling asynchronously
         *
         * @param engine the request builder object
         */
        public DeviceInfoCollectTask(EngineRequestBuilder engine) {
            this.engineRef = new WeakReference<>(engine);
        }

        /**
         * Fills the builder's securityInfo and deviceInfo while holding its lock. Security facts
         * are gathered only when the code is 0 or background use is off; device facts are gathered
         * on every run, each group gated by its config flag. The task sends message 116 after
         * finishing or failing, and returns true or false accordingly.
         */
        @Override
        public final Object doInBackground(Object... params) {
            Handler handler = (Handler) params[0];
            EngineRequestBuilder engine = engineRef.get();

            try {
                int callingCode = (Integer) params[1];
                LocationSettings config = engine.configRef.get();

                synchronized (engine.lock) {
                    // Existing objects are reused and overwritten field by field. Values from an
                    // earlier run therefore remain wherever a flag now skips collection.
                    if (engine.securityInfo == null) {
                        engine.securityInfo = new SecurityInfo();
                    }

                    /*
                     * Support background request
                     */
                    if (callingCode == 0 || !config.useBackground) {
                        DeviceUtils di = new DeviceUtils();
                        /**
                         * Get apk signature
                         */
                        engine.securityInfo.signature = DeviceUtils.getApkSignature();

                        /**
                         * Get selinux status
                         */
                        engine.securityInfo.selinux = DeviceUtils.isSelinuxEnforcing() ? "1" : "0";

                        /**
                         * Get the mac address.
                         */
                        engine.securityInfo.mac = DeviceIdentity.getDeviceId();

                        di.getModelName();
                        DeviceUtils.getScreenResolution();

                        /**
                         * Set extra info for build debug (buildCheck)
                         */
                        if (config.submitGps) {
                            engine.securityInfo.extra = DeviceUtils.getBuildInfoJson();
                        }

                        /*
                         * Get the device features
                         */
                        if (!TextUtils.isEmpty(config.deviceFeatures)) {
                            SecurityInfo info = engine.securityInfo;
                            Context context = AppContext.getContext();
                            // Each comma-separated name is trimmed and mapped to "1" or "0"
                            // through PackageManager.hasSystemFeature. For example, "a, b" yields
                            // the keys a and b.
                            String[] featureNames = config.deviceFeatures.split(",");
                            HashMap featureMap = new HashMap<>();
                            for (String featureName : featureNames) {
                                String feature = featureName.trim();
                                featureMap.put(feature, context.getPackageManager().hasSystemFeature(feature) ? "1" : "0");
                            }
                            info.deviceFeatureMap = featureMap;
                        }

                        /**
                         * Get the root checked information
                         */
                        synchronized (GeolocationClient.activeRequests) {
                            // The shared activeRequests and requestExtras are read and then
                            // cleared while the activeRequests monitor is held.
                            engine.securityInfo.rootChecks = (LinkedHashMap) RootDetector.detectRoot(config);

                            // Check ids expected by default. Any id listed in
                            // config.monitorRegions is removed from the set, and listing "10" also
                            // suppresses the marker step below.
                            Set<String> defaultChecks = new LinkedHashSet<>(
                                    Arrays.asList("1", "2", "4", "5", "7", "8", "9", "10", "11"));

                            boolean gps_mock = false;
                            if (config.monitorRegions != null) {
                                String[] enabledChecks = config.monitorRegions.trim().split(",");
                                for (String s : enabledChecks) {
                                    if (s != null && !TextUtils.isEmpty(s.trim())) {
                                        defaultChecks.remove(s.trim());
                                        if (s.trim().equalsIgnoreCase("10")) {
                                            gps_mock = true;
                                        }
                                    }
                                }
                            }

                            StringBuilder missingChecks = new StringBuilder();
                            {
                                // A default id that is missing from activeRequests is recorded. So
                                // is any requestExtras key whose rootChecks entry is absent, is
                                // not a two-item array, or has a first item different from the
                                // expected value.
                                for (String check : defaultChecks) {
                                    if (!GeolocationClient.activeRequests.contains(check)) {
                                        missingChecks.append(":").append(check);
                                    }
                                }

                                for (Map.Entry<String, String> entry : GeolocationClient.requestExtras.entrySet()) {
                                    String key = entry.getKey();
                                    String value = entry.getValue();
                                    if (key != null && value != null) {
                                        String[] m = (String[]) engine.securityInfo.rootChecks.get(key);
                                        if (m == null || m.length != 2 || !value.equals(m[0])) {
                                            missingChecks.append(":").append(key);
                                        }
                                    }
                                }
                            }

                            synchronized (GeolocationClient.activeRequests) {
                                // Both shared collections are emptied after the comparison, so the
                                // next run compares only entries added after this point.
                                GeolocationClient.activeRequests.clear();
                                GeolocationClient.requestExtras.clear();
                            }

                            // Example: monitorRegions "1,2" leaves 4, 5, 7, 8, 9, 10 and 11. If
                            // activeRequests lacks 5 and 9, missingChecks is ":5:9" and extraLog
                            // is "5:9". A rootChecks "10" first item of "x" becomes
                            // "x:injected$5:9", and a missing entry becomes "injected$5:9". A
                            // first item that already holds a marker is reset before appending.
                            String extraLog = missingChecks.toString().replaceFirst(":", "");
                            if (!gps_mock && !extraLog.isEmpty()) {
                                // hook gps_mock
                                String[] mocks = (String[]) engine.securityInfo.rootChecks.get("10");
                                if (mocks == null)
                                    mocks = new String[]{"", ""};
                                if (mocks[0] != null && mocks[0].contains("injected$")) {
                                    mocks = new String[]{"", ""};
                                }
                                mocks[0] += ":injected$" + extraLog;
                                mocks[0] = mocks[0].replaceFirst(":", "");
                                engine.securityInfo.rootChecks.put("10", mocks);
                            }
                        }
                    }

                    if (engine.deviceInfo == null) {
                        engine.deviceInfo = new DeviceInfo();
                    }

                    /**
                     * HMAC check
                     */
                    if (config.useHmac) {
                        // vpnInfo, proxyInfo and extraInfo are fetched only when their flags are
                        // set; otherwise each keeps its earlier value or stays null.
                        engine.deviceInfo.vpnInfo = DeviceUtils.getNetworkInterfaceInfo(AppContext.getContext());
                    }

                    if (config.allowCellular) {
                        engine.deviceInfo.proxyInfo = DeviceUtils.getProxyInfo(AppContext.getContext());
                    }

                    /**
                     * HoneyPot check
                     */
                    if (config.honeyPot) {
                        engine.deviceInfo.extraInfo = DeviceUtils.getDnsServers(AppContext.getContext());
                    }

                    List<String> process = DeviceUtils.getRunningProcessNames();

                    StringBuilder sProcess = null;
                    // Names are joined with commas and the trailing comma is removed: ["a", "b"]
                    // gives "a,b", and an empty list gives "".
                    if (!process.isEmpty()) {
                        sProcess = new StringBuilder();
                        for (String p : process) {
                            sProcess.append(p);
                            sProcess.append(",");
                        }
                        sProcess.deleteCharAt(sProcess.length() - 1);
                    }
                    engine.deviceInfo.processes = sProcess == null ? "" : sProcess.toString();

                    if (config.submitPackages) {
                        List<ApplicationInfo> installedPackages =
                                AppContext.getContext().getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
                        // Each package name is prefixed with a comma, and the first character is
                        // then dropped, which gives "p1,p2".
                        StringBuilder sbInstalledApps = new StringBuilder();
                        for (ApplicationInfo appInfo : installedPackages) {
                            sbInstalledApps.append(",");
                            sbInstalledApps.append(appInfo.packageName);
                        }
                        String installedApps = sbInstalledApps.toString();
                        engine.deviceInfo.installedPackages = installedApps.substring(1);
                    }

                    // Rebuilt on every run from the config's app-check options. buildRequest reads
                    // the mock-location apps and the installed app infos from it.
                    engine.deviceInfo.appChecker = DeviceUtils.parseCertificates(config.monitorRegionsData,
                            config.dnsCheck, config.apiConfig, config.safetynetEnabled,
                            config.safetynetCheck);

                    Context context = AppContext.getContext();
                    engine.deviceInfo.deviceUuid = context != null
                            ? Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
                            : null;

                    int retryCheck = config.retryCount;
                    if (retryCheck > 0) {
                        engine.deviceInfo.usageApps = DeviceUtils.getRecentlyUsedApps(AppContext.getContext(), retryCheck);
                    }

                    if (config.submitWifi) {
                        // A snapshot of all interfaces plus the active interface names, consumed
                        // by appendNetworkInterfaces.
                        engine.deviceInfo.networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                        engine.deviceInfo.vpnNames = DeviceUtils.getActiveInterfaceNames(AppContext.getContext());
                    }

                    // Both results are cast to LinkedList, so these helpers must return that type.
                    engine.deviceInfo.deviceFeatures = (LinkedList) RootDetector.listStorageMarkers();

                    engine.deviceInfo.hosts = (LinkedList) NetConnections.listConnections(AppContext.getContext());
                }

                GeoLogger.logInfo("Collect device info successfully");
                // Sent after the lock has been released; the failure path below sends the same
                // message.
                handler.sendEmptyMessage(116);
                return true;

            } catch (Exception ex) {
                GeoLogger.logThrowable(
                        ex,
                        "Collect device info failure. An exception while checking device asynchronously. Details: {0}",
                        ex.getMessage());
            }

            handler.sendEmptyMessage(116);
            return false;
        }
    }

    /**
     * Get the device checker relates to the current Android device. Some calculated information can be cached
     */
    public static final class SecurityInfo {
        /**
         * The APK signature
         */
        public String[] signature = null;
        /**
         * "1" when SELinux is enforcing, "0" otherwise.
         */
        public String selinux = null;
        /**
         * Holds DeviceIdentity.getDeviceId() as set by the collection task.
         */
        public String mac = null;
        /**
         * Build info JSON from DeviceUtils.getBuildInfoJson, set only when config.submitGps is
         * true, and passed to the location section.
         */
        public String extra = null;
        /**
         * Maps each feature name to "1" or "0".
         */
        public HashMap deviceFeatureMap = null;
        /**
         * Maps each check name to a two-item String array [path, version], in detection order.
         * Entry "10" may carry an appended injected$ list.
         */
        public LinkedHashMap rootChecks = null;
    }

    /**
     * <li> <code>vpnInfo[0]</code>: The flag that indicate whether the VPN has be connected
     * <li> <code>vpnInfo[1]</code>: The transport type
     * <li> <code>vpnInfo[2]</code>: Whether VPN active of interface is true of false
     */
    public static final class DeviceInfo {
        /**
         * 0-isVpnConnected
         * 1-protocol
         * 2-active
         */
        public String[] vpnInfo = null;
        /**
         * <li>proxyInfo[0]: True|False
         * <li>proxyInfo[1]: The proxy address
         * <li>proxyInfo[2]: The proxy port
         */
        public String[] proxyInfo = null;

        /**
         * The dns servers
         */
        public String extraInfo = null;
        /**
         * Comma-joined names of the running processes, or "".
         */
        public String processes = null;
        /**
         * Comma-joined package names of the installed applications.
         */
        public String installedPackages = null;
        public String deviceUuid = null;
        public String usageApps = null;
        /**
         * networkInterfaces and vpnNames are set together, and only when config.submitWifi is
         * true.
         */
        public ArrayList<NetworkInterface> networkInterfaces = null;
        public ArrayList<String> vpnNames = null;
        /**
         * Storage markers from RootDetector. A non-empty list also makes the rooted tag "1".
         */
        public LinkedList deviceFeatures = null;
        /**
         * NetConnections.Connection items, written as hosts inside anti_spoof and also passed to
         * the location section.
         */
        public LinkedList hosts = null;
        /**
         * Created with the object so it is never null before the task runs; each task run replaces
         * it.
         */
        public AppChecker appChecker = new AppChecker();
    }
}
