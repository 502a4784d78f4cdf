/*
 * Runs one geolocation request from start to finish. startGeolocation takes stateLock, resets the
 * per-request state and checks the permission, the callback and the licence, then fetches or
 * reuses a configuration. startLocationProcess then starts the wifi scan, the input checks,
 * attestation, device data, beacon scanning, the IP lookups and location tracking. Their results
 * come back as Message codes handled by MessageHandler. The flags resultsReady, trueIpDone,
 * cellIpDone, indoorScanning and pendingRescan are shared, so whichever step finishes last calls
 * startDelayedScan(0), whose ScanTask builds and sends the engine request. stateLock stays held
 * until releaseLock() or waitForLock() replaces it.
 */
package geolocation.client;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.LocationServices;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.w3c.dom.Document;

import app.geoengine.EngineRequestTask;
import app.geoengine.GeoEngineClient;
import app.location.CellSignalListener;
import app.location.GeofenceManager;
import app.location.LocationTracker;
import app.location.PassiveLocationManager;
import app.location.report.ApiCrypter;
import app.location.report.AppContext;
import app.location.report.CellIpResolver;
import app.location.report.ComparatorUtils;
import app.location.report.DeviceInfo;
import app.location.report.GeoLogger;
import app.location.report.IpResolver;
import app.location.report.LegacyCellIpResolver;
import app.location.report.LocationXml;
import app.location.report.ModernCellIpResolver;
import app.location.report.ReportCache;
import app.location.report.UsbStateReceiver;
import app.task.LooperTask;
import app.task.TaskThread;
import beacon.Beacon;
import beacon.BleScanner;
import beacon.LollipopScanner;
import beacon.ScanListener;
import errors.ErrorCatalog;
import app.location.sample.SampleSet;
import lombok.SneakyThrows;
import queue.QueuedTask;
import queue.TaskQueue;
import safetynet.AttestationState;
import safetynet.AttestationVerifier;
import safetynet.LegacySafetyNetVerifier;
import safetynet.SafetyNetAvailability;
import safetynet.SafetyNetVerifier;

/**
 * Beacon results arrive here through ScanListener, because the constructor hands beaconScanner a
 * weak reference to this client. The constructor casts this to NormalScanner, so no other subclass
 * can be built.
 */
public abstract class GeolocationClient implements ScanListener {
    /**
     * Static, so every client instance shares these. startGeolocation clears both while holding
     * the set's own monitor, which is the lock a synchronizedSet uses.
     */
    public static final Set<String> activeRequests = Collections.synchronizedSet(new LinkedHashSet<>());
    public static final Map<String, String> requestExtras = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Static counter that updateEngineRequest raises once per request. It is passed to both
     * startTransaction and the ScanTask request build, so the two numbers match within one run.
     */
    public static int requestCount = 0;
    public HostResolverTask resolveTask;
    public AttestationVerifier safetyNetChecker;
    public GeolocationSession locationSession;
    public BluetoothListener bluetoothListener;
    public String geolocationReason;
    public String userId;
    public LicenseParser licenseInfo = null;
    public CertificateStore certificateStore = null;
    public IpResolver trueIpResolver = null;
    public CellIpResolver cellIpResolver = null;
    public DeviceInfo deviceInfo = null;
    public ApiCrypter keys = null;
    public EngineRequestBuilder stateTracker = null;
    public GeoEngineClient engineRequester = null;
    public LocationTracker scanner = null;
    public PassiveLocationManager passiveLocationManager = null;
    public CustomFields customFieldsHolder = null;
    public LocationSettings configuration = null;
    public LocationProviderCheck locationCallback = null;
    public String userPhone = "";
    public String environment = "";
    /**
     * trueIpDone and cellIpDone become true when the matching lookup answers (messages 110 and
     * 118) or when startLocationProcess skips it. resultsReady becomes true when location results
     * arrive. The engine request starts only once all three are true and no beacon scan is
     * running.
     */
    public boolean trueIpDone = false;
    public boolean cellIpDone = false;
    public boolean resultsReady = false;
    /**
     * Count of configuration refetches left. startGeolocation sets it to 4 before a fresh fetch.
     * onConfigurationResponse and engine error code 14 both decrement it, so the two kinds of
     * retry share one budget.
     */
    public int retriesLeft = 5;
    /**
     * errorCount counts failed engine round trips in the current request. A failure is retried
     * while maxErrors is greater than errorCount, and maxErrors is copied from settings.timeout in
     * applyConfiguration.
     */
    public int errorCount = 0;
    public int maxErrors = 0;
    /**
     * A value above 0 replaces settings.maxBytes, which becomes the tracker's rescanning interval.
     * startGeolocation sets it to 0, which switches the override off.
     */
    public int rescanOverride = -1;
    /**
     * Locked by startGeolocation and left locked on purpose. releaseLock() or waitForLock() ends
     * it, so a second request cannot start while one is running.
     */
    public ReentrantLock stateLock = new ReentrantLock();
    public LinkedHashMap timings = null;
    public List<Beacon> beacons = null;
    /**
     * scanDuration is lastScanTime minus indoorStart, computed when the beacon scan ends. When
     * isLocationRestricted() is true, lastScanTime keeps its earlier value, so the duration uses
     * that older time.
     */
    public long indoorStart = -1L;
    public long lastScanTime = -1L;
    public long scanDuration = -1L;
    /**
     * indoorScanning holds back the engine request while a beacon scan runs. pendingRescan records
     * that location results arrived in the meantime, so the beacon callbacks know they must start
     * the request themselves.
     */
    public boolean indoorScanning = false;
    public boolean pendingRescan = false;
    public long wifiScanStart = 0L;
    public long wifiScanEnd = 0L;
    public String lastResponse = null;
    public Document responseDocument = null;
    public boolean logCollected = false;
    public ConnectivityReceiver connectivityReceiver = null;
    public ConnectionTimeoutTask connectionTimeoutTask = null;
    public Handler handler = null;
    public Map<String, SampleSet> wifiResults = null;
    /**
     * hostAddresses[1] holds the engine host and hostAddresses[2] holds its resolved address, both
     * written by HostResolverTask. Index 0 is not written in this class. All access locks the
     * array itself.
     */
    public final String[] hostAddresses = {"", "", ""};
    public String deviceId = "";
    public final AttestationState safetyNetState = new AttestationState();
    /**
     * Holds weak references to every broadcast receiver this client registers, so releaseResources
     * can unregister them without keeping them alive.
     */
    public HashSet receivers = new HashSet<>();
    /**
     * Stays "NA" until TransactionLogger.startTransaction returns a value in updateEngineRequest.
     * An exception there leaves the previous value in place.
     */
    public String geolocationData = "NA";
    public int deviceDataFlag = 0;
    public boolean beaconsAvailable = false;
    public boolean running = false;
    public String requestTag = "";
    public long deviceDataStart = 0L;
    public long deviceDataEnd = 0L;
    public boolean configReady = false;
    public boolean logEnabled = false;
    /**
     * A new latch with count 1 is made on each startLocationProcess. Message 116 (device data
     * collected) counts it down, and ScanTask waits for it for up to 30 s before it builds the
     * request.
     */
    public CountDownLatch deviceDataLatch = null;
    public HashMap extras;
    public TransactionLogger callbackHandler;
    public MessageHandler messageHandler;
    public CellSignalListener cellSignalListener;
    public LollipopScanner beaconScanner;

    @SneakyThrows
    public GeolocationClient(Context context) {
        // Checks the permission before any state is built. If throwPermissionsNotGranted ever
        // returned, the throw null would raise a NullPointerException, so construction never
        // continues without the permission.
        if (!DeviceInfo.hasLocationPermission(context)) {
            DeviceInfo.throwPermissionsNotGranted();
            throw null;
        }
        // Keeps only the application context, weakly. All later code reads it back through
        // AppContext.getContext().
        AppContext.contextRef = new WeakReference<>(context != null ? context.getApplicationContext() : null);
        running = false;
        deviceDataFlag = 0;
        requestTag = "";
        extras = new HashMap<>();
        callbackHandler = new TransactionLogger(this);
        licenseInfo = new LicenseParser();
        certificateStore = new CertificateStore();
        // Only NormalScanner subclasses can be constructed; any other subclass fails
        // this cast with ClassCastException.
        NormalScanner client = (NormalScanner) this;
        // One handler receives every asynchronous result in this class: configuration, IP lookups,
        // location results, device data and engine responses. It is also passed to the engine
        // client and the request builder.
        messageHandler = new NormalScanner.NormalHandler(client);
        trueIpResolver = new IpResolver();
        // API level 26 (Android 8.0) is where the cell IP resolver choice switches.
        cellIpResolver = Build.VERSION.SDK_INT >= 26 ? new ModernCellIpResolver() : new LegacyCellIpResolver();
        deviceInfo = new DeviceInfo();
        // The cipher key and IV from DeviceInfo build the ApiCrypter, and the same instance is
        // later given to GeoEngineClient.
        String[] keyParts = {DeviceInfo.getCipherKey(), DeviceInfo.getCipherIv()};
        keys = new ApiCrypter(keyParts[0], keyParts[1]);
        EngineRequestBuilder builder = new EngineRequestBuilder(this);
        stateTracker = builder;
        // Cell data starts excluded from requests. setLocationCallback later sets includeCells to
        // whether a callback exists, locking the builder's monitor the same way.
        synchronized (builder) {
            builder.includeCells = false;
        }
        wifiResults = null;
        // Fails early when Google Play Services classes are missing from the app
        try {
            // Reading LocationServices.API needs the Play Services classes, so a missing library
            // throws an Error here. The catch turns it into GOOGLE_PLAY_SERVICE_NOT_FOUND.
            context.getClassLoader().loadClass(LocationServices.API.getClass().getName());
        } catch (Error | Exception e) {
            ErrorCode code = ErrorCode.GOOGLE_PLAY_SERVICE_NOT_FOUND;
            throw new MetadataRequest(code, code.message);
        }
        try {
            // createLocationScanner is the subclass's factory and runs only here. A
            // NoClassDefFoundError from it gets the same Play Services error.
            scanner = createLocationScanner();
        } catch (NoClassDefFoundError e) {
            ErrorCode code = ErrorCode.GOOGLE_PLAY_SERVICE_NOT_FOUND;
            throw new MetadataRequest(code, code.message);
        }
        engineRequester = new GeoEngineClient(messageHandler, keys);
        customFieldsHolder = new CustomFields();
        cellSignalListener = new CellSignalListener();
        Context appContext = AppContext.getContext();
        (beaconScanner = new LollipopScanner(appContext)).listener = new WeakReference<>(this);
    }

    /**
     * Writes the error metadata on the TaskQueue, off the caller's thread. The message is taken
     * first from a non-NONE errorCategory, then from the first ErrorCatalog entry for the code,
     * then from the code itself. Failures are only logged.
     */
    public final void addErrorMetadata(ErrorCode errorCode) {
        // Runs on TaskQueue's worker, so the caller is not blocked by the preference writes below.
        TaskQueue queue = TaskQueue.getInstance();
        QueuedTask<ErrorCode> task = new QueuedTask<ErrorCode>(new ErrorCode[]{errorCode}) {
            @Override
            public final void execute() {
                try {
                    ErrorCode code = args[0];
                    TransactionLogger logger = GeolocationClient.this.callbackHandler;
                    String transactionId = logger.transactionId;
                    ErrorCode2 category = logger.errorCategory;
                    // One metadata entry exists per transaction id, and its fields are
                    // placeholders such as "-1" and "ERROR_MSG_N_A" that the next calls replace.
                    String metadataKey = "geocomplymetadata_" + transactionId;
                    GeoLogger.logInfo("Transaction error, add error code " + code.code + " to " + metadataKey);
                    // Turns file logging off for this transaction once it has failed.
                    GeoLogger.setFileLogging(false, transactionId);
                    ComparatorUtils.replaceValue(AppContext.getContext(), metadataKey, "-1", String.valueOf(code.code));
                    Context context;
                    String message;
                    if (category != null && category != ErrorCode2.NONE) {
                        context = AppContext.getContext();
                        message = category.message;
                    } else if (ErrorCatalog.messages.get(code.code) != null) {
                        context = AppContext.getContext();
                        message = ErrorCatalog.messages.get(code.code)[0];
                    } else {
                        context = AppContext.getContext();
                        message = code.message;
                    }
                    ComparatorUtils.replaceValue(context, metadataKey, "ERROR_MSG_N_A", message);
                    ComparatorUtils.replaceValue(AppContext.getContext(), metadataKey, "SERVER_ERR_N_A", "0");
                    // Records whether this error code is marked for retry, as text.
                    ComparatorUtils.replaceValue(AppContext.getContext(), metadataKey, "RETRY_N_A", String.valueOf(code.needRetry));
                    // With a null category the sub-category placeholder becomes an empty string
                    // rather than a name.
                    if (category != null) {
                        ComparatorUtils.replaceValue(AppContext.getContext(), metadataKey, "ERR_SUB_CAT_N_A", category.name);
                    } else {
                        ComparatorUtils.replaceValue(AppContext.getContext(), metadataKey, "ERR_SUB_CAT_N_A", "");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    GeoLogger.logThrowable(e, "An exception occurred while parsing error code to string. Details: {0}",
                            e.getMessage());
                }
            }
        };
        // The name carries this client's toString(), which tells queued tasks of different clients
        // apart.
        task.setName("AddMetadataErrorCode@" + toString());
        queue.submit(task);
    }

    /**
     * Message 113 calls this method. When the fetch failed on the network or on the server, it
     * refetches while retriesLeft is above 0. With retriesLeft 4, successive failures log attempts
     * 2, 3, 4 and 5. The fifth failure finds 0, logs "exceeded" with 5 and falls through to the
     * checks below.
     */
    public final synchronized void onConfigurationResponse(LocationSettings settings) {
        ErrorCode networkError = ErrorCode.NETWORK_CONNECTION;
        ErrorCode error = settings.connectionType;
        if (networkError == error || ErrorCode.SERVER_COMMUNICATION == error) {
            if (error == networkError) {
                GeoLogger.logError("No internet connection when request configuration");
            }
            if (settings.connectionType == ErrorCode.SERVER_COMMUNICATION) {
                GeoLogger.logError("An error occurred when submit configuration request to server");
            }
            Object[] details = {settings.connectionType.code, settings.reason};
            GeoLogger.getInstance().log(3, true, "Could not get a configuration data. Details: err_code=[{0}], err_msg=[{1}]", details);
            int retries = retriesLeft;
            if (retries > 0) {
                GeoLogger.logInfoFormatted("Started retransmitting request to the Configuration Service. Details: attempts_number=[{0}]",
                        5 - (retriesLeft = retries - 1));
                // The cached configuration is dropped before the refetch, which also stops passive
                // location updates. The answer comes back as another message 113.
                applyConfiguration(null);
                certificateStore.requestConfiguration(getEngineClient(), licenseInfo.timeoutMillis);
                return;
            }
            GeoLogger.logInfoFormatted("A set of attempts for getting configuration data is exceeded. Details: attempts_number=[{0}]",
                    5 - retries);
        }
        // Marks the end of the configuration phase, whether the answer is usable or retries have
        // run out.
        DeviceInfo.recordTimestamp(timings, "configuration.end");
        // Empty engine and IP URLs mean no usable configuration. The error sent to the callback is
        // the settings' connectionType, with the server detail and status attached first.
        if ("".equals(settings.engineUrl) && "".equals(settings.engineIpUrl)) {
            applyConfiguration(null);
            TransactionLogger logger = callbackHandler;
            logger.serverError = settings.detail;
            logger.errorCategory = settings.status;
            ErrorCode failure = settings.connectionType;
            logger.onError(failure, failure.message);
            return;
        }
        applyConfiguration(settings);
        // A false result means the user cancelled through the provider callback, and selectFlow
        // has already reported REQUEST_CANCELED.
        if (!selectFlow()) {
            return;
        }
        // This hook runs only on the path where a configuration was just fetched, not when
        // startGeolocation reuses a cached one.
        onEngineStart();
        ErrorCode result = startLocationProcess();
        if (result != ErrorCode.NONE) {
            callbackHandler.onError(result, result.message);
        }
    }

    /**
     * Installs a configuration, or clears it when given null. With null, configuration becomes
     * null, the tracker keeps its old values, the builder's weak references point to null and
     * passive updates are removed. With settings, the tracker, the builder, the geofences and
     * passive location are all set up from them.
     */
    public final void applyConfiguration(LocationSettings settings) {
        configuration = settings;
        if (settings != null) {
            configReady = true;
            int override = rescanOverride;
            // Example: rescanOverride 3000 replaces maxBytes, so tracker.timeoutMs, logged as the
            // rescanning interval, becomes 3000.
            if (override > 0) {
                settings.maxBytes = override;
            }
            maxErrors = settings.timeout;
        }
        LocationTracker tracker = scanner;
        // scanner is created by the constructor, so it is expected to be non-null here, even when
        // settings is null.
        Objects.requireNonNull(tracker);
        if (settings != null) {
            tracker.timeoutMs = settings.maxBytes;
            tracker.fusedWaitMs = settings.cap;
            tracker.maxAttempts = settings.batchSize;
            // Automatic wifi is on whenever minCellCount is positive.
            tracker.autoWifi = settings.minCellCount > 0;
            tracker.strategy = settings.gsmCount;
            tracker.networkAccuracy = settings.maxWifiAccuracy;
            tracker.gpsAccuracy = settings.maxGpsAccuracy;
            tracker.continuous = settings.wifiIpEnabled;
            GeoLogger.logInfo("Minimum scanning interval: " + tracker.fusedWaitMs);
            GeoLogger.logInfo("Rescanning interval: " + tracker.timeoutMs);
        }
        GeoLogger.logInfo("Rescanning attempts count: " + tracker.maxAttempts);
        EngineRequestBuilder builder = stateTracker;
        LicenseParser license = licenseInfo;
        Objects.requireNonNull(builder);
        // The builder sees settings and licence only through weak references, so they stay
        // reachable only while this client's fields hold them.
        builder.configRef = new WeakReference<>(settings);
        builder.credentialsRef = new WeakReference<>(license);
        if (configuration != null) {
            GeofenceManager.getInstance().updateRegions(configuration.customFieldsData);
        }
        LocationSettings current = configuration;
        // A positive maxScanInterval turns on both passive location updates and
        // readSignificantLocations, which uses the same value as its count.
        if (current != null && current.maxScanInterval > 0) {
            if (passiveLocationManager == null) {
                passiveLocationManager = new PassiveLocationManager();
            }
            PassiveLocationManager manager = passiveLocationManager;
            Objects.requireNonNull(manager);
            Context context = AppContext.getContext();
            boolean granted;
            // The LocationManager is fetched once, and only when background location permission is
            // granted. Later calls only recheck the permission.
            if (manager.locationManager == null) {
                if (DeviceInfo.hasBackgroundLocationPermission(context)) {
                    manager.locationManager = (LocationManager) context.getSystemService("location");
                    granted = true;
                } else {
                    GeoLogger.logInfoWithTag("PassiveLocationManager", "PLM-Permission is not granted");
                    granted = false;
                }
            } else {
                granted = DeviceInfo.hasBackgroundLocationPermission(context);
            }
            if (granted) {
                PassiveLocationManager passiveManager = passiveLocationManager;
                LocationManager locationManager = passiveManager.locationManager;
                if (locationManager != null) {
                    // The previous listener is removed first, so repeated calls do not stack
                    // listeners on the passive provider.
                    if (passiveManager.listener != null) {
                        locationManager.removeUpdates(passiveManager.listener);
                    }
                    PassiveLocationManager.PassiveLocationListener listener =
                            passiveManager.listener = new PassiveLocationManager.PassiveLocationListener();
                    try {
                        // Passive updates arrive at most every 1000 ms and after at least 10 m of
                        // movement. They come only from fixes that other apps or providers
                        // request.
                        locationManager.requestLocationUpdates("passive", 1000L, 10.0F, listener);
                    } catch (SecurityException e) {
                        GeoLogger.logThrowable(e, "PLM-Fail to request location update. Details: {0}", e.getMessage());
                    } catch (IllegalArgumentException e) {
                        GeoLogger.logThrowable(e, "PLM-Passive provider does not exist. Details: {0}", e.getMessage());
                    }
                }
                // cellFlag tells the request whether background location was usable: 0 when it was
                // granted, 203 when it was not.
                stateTracker.cellFlag = 0;
            } else {
                stateTracker.cellFlag = 203;
            }
        } else {
            // Reached when the configuration is cleared or has maxScanInterval 0 or less. Passive
            // updates are stopped, and a failure is only logged.
            PassiveLocationManager manager = passiveLocationManager;
            if (manager != null && manager.locationManager != null) {
                try {
                    GeoLogger.logInfoWithTag("PassiveLocationManager", "PLM-Remove updates passive location");
                    manager.locationManager.removeUpdates(manager.listener);
                } catch (Exception e) {
                    GeoLogger.logThrowable(e, "PLM-Fail to remove location listeners. Details: {0}", e.getMessage());
                }
            }
        }
    }

    /**
     * Opens a new transaction in TransactionLogger and keeps the data it returns. requestCount
     * rises even when startTransaction throws, because any exception here is only logged.
     */
    public void updateEngineRequest() {
        try {
            requestCount++;
            TransactionLogger logger = callbackHandler;
            String currentUserId;
            // userId is read under this object's monitor because its getter is synchronized the
            // same way.
            synchronized (this) {
                currentUserId = this.userId;
            }
            LicenseParser license = licenseInfo;
            geolocationData = logger.startTransaction(currentUserId, license.apiKey, license.url, license.logEndpoint.trim(), requestCount);
        } catch (Exception e) {
            GeoLogger.logError(e.toString());
        }
    }

    /**
     * Sends the configured engine URL to TransactionLogger. With no configuration the
     * NullPointerException is caught and logged.
     */
    public void startRequest() {
        try {
            callbackHandler.updateUrls(configuration.engineUrl);
        } catch (Exception e) {
            GeoLogger.logError(e.toString());
        }
    }

    /**
     * Entry point of a request. It resets per-request state and registers a USB state receiver.
     * With permission, callback and a valid licence, it then either fetches a configuration
     * (continued in onConfigurationResponse) or starts the location process at once. Each failure
     * records error metadata, sets running to false and throws. stateLock stays held in every
     * case.
     */
    @SneakyThrows
    public final void startGeolocation() {
        // The lock is released separately through releaseLock()
        stateLock.lock();
        clearLogs();
        wifiResults = null;
        receivers.clear();
        HashMap map = extras;
        if (map != null) {
            map.clear();
        } else {
            extras = new HashMap<>();
        }
        // Both static collections are cleared while holding the set's monitor, so other threads
        // see them cleared together.
        Set<String> requests = activeRequests;
        synchronized (requests) {
            requests.clear();
            requestExtras.clear();
        }
        // initTimings must come before recordTimestamp, because it replaces the map the timestamps
        // are written into.
        initTimings();
        reset();
        DeviceInfo.recordTimestamp(timings, "request.geolocation.start");
        UsbStateReceiver usbReceiver = new UsbStateReceiver();
        // For a sticky broadcast such as USB_STATE, registerReceiver returns the last intent, so
        // the current "connected" extra is read at once. It is false when no intent or extras
        // exist.
        Intent intent = AppContext.getContext().registerReceiver(usbReceiver, new IntentFilter("android.hardware.usb.action.USB_STATE"));
        LocationXml.usbConnected = intent != null && intent.getExtras() != null ? intent.getExtras().getBoolean("connected") : false;
        receivers.add(new WeakReference<>(usbReceiver));
        if (DeviceInfo.hasLocationPermission(AppContext.getContext())) {
            // Zero turns the rescan override off for this request.
            rescanOverride = 0;
            getScanner().listener.clearLocation();
            getScanner().listener.getSatellites().clear();
            updateEngineRequest();
            // A provider callback is required. Without one the request fails with
            // DEVICE_CALLBACK_NOT_FOUND.
            if (locationCallback != null) {
                ResultListener listener = callbackHandler.listener;
                String env = "";
                try {
                    // Reads the environment from the result listener's getEnvironmentPrivate
                    // method by reflection. A missing method or any other failure leaves the
                    // environment as "".
                    Method declaredMethod = Class.forName(listener.getClass().getName())
                            .getDeclaredMethod("getEnvironmentPrivate");
                    declaredMethod.setAccessible(true);
                    String value = (String) declaredMethod.invoke(listener);
                    if (value != null) {
                        env = value;
                    }
                } catch (Exception e) {
                    GeoLogger.logThrowable(e, "An exception occurred while extracting environment. Details: {0}",
                            e.getMessage());
                }
                environment = env;
                errorCount = 0;
                lastResponse = null;
                responseDocument = null;
                logCollected = false;
                LicenseParser license = licenseInfo;
                Objects.requireNonNull(license);
                ErrorCode none = ErrorCode.NONE;
                // Only a licence whose status is NONE continues. Any other status is reported and
                // thrown further down as ValidationException.
                if (none == license.status) {
                    synchronized (ReportCache.getInstance()) {
                        ReportCache.getInstance().clear();
                    }
                    // With no cached configuration, one is fetched and the flow resumes in
                    // onConfigurationResponse. retriesLeft 4 allows four refetches after this
                    // first attempt.
                    if (configuration == null) {
                        retriesLeft = 4;
                        DeviceInfo.recordTimestamp(timings, "configuration.start");
                        certificateStore.requestConfiguration(getEngineClient(), licenseInfo.timeoutMillis);
                    } else {
                        if (!selectFlow()) {
                            return;
                        }
                        ErrorCode result = startLocationProcess();
                        if (result != none) {
                            // A missing network is thrown to the caller as ScanException. Any
                            // other start error goes to the callback through onError instead.
                            if (result == ErrorCode.NETWORK_CONNECTION) {
                                GeoLogger.logWarn("The system failed to start the Location Process.");
                                GeoLogger.logError(result.message);
                                addErrorMetadata(result);
                                running = false;
                                throw new ScanException(result, result.message);
                            }
                            callbackHandler.onError(result, result.message);
                        }
                    }
                    return;
                }
                Object[] details = {licenseInfo.status, licenseInfo.errorDetails};
                GeoLogger.logWarnFormatted("The license string is invalid. Details: err_code=[{0}], err_msg=[{1}]", details);
                GeoLogger.logError(licenseInfo.status.message);
                addErrorMetadata(licenseInfo.status);
                running = false;
                throw new ValidationException(licenseInfo.status, licenseInfo.errorDetails);
            }
            ErrorCode code = ErrorCode.DEVICE_CALLBACK_NOT_FOUND;
            GeoLogger.logError(code.message);
            addErrorMetadata(code);
            running = false;
            throw new PushRequest(code, code.message);
        }
        running = false;
        ErrorCode code = ErrorCode.PERMISSIONS_NOT_GRANTED;
        GeoLogger.logError(code.message);
        addErrorMetadata(code);
        DeviceInfo.throwPermissionsNotGranted();
        throw null;
    }

    /**
     * Parses the licence. When it differs from the previous one, the cached configuration is
     * dropped so the next start refetches it. A valid licence has its PEM bundle split into X509
     * certificates, which go to certificateStore and to the static
     * GeoEngineClient.trustedCertificates. An invalid licence clears the configuration and throws.
     */
    public final synchronized void setLicense(String license) throws ValidationException {
        LicenseParser parser = licenseInfo;
        String previous = parser.encodedLicense;
        parser.setLicense(license);
        if (previous == null || !previous.equals(license)) {
            applyConfiguration(null);
        }
        LicenseParser current = licenseInfo;
        Objects.requireNonNull(current);
        if (ErrorCode.NONE == current.status) {
            String pem = licenseInfo.httpsCa;
            ArrayList<String> pemCertificates = new ArrayList<>();
            // Splits the PEM bundle into single certificates
            while (true) {
                // Each pass cuts out the first BEGIN..END block. Example: "a" + cert + "b" yields
                // cert and leaves "ab", and the next pass finds no BEGIN and stops.
                int begin = pem.indexOf("-----BEGIN CERTIFICATE-----");
                if (begin == -1) {
                    break;
                }
                int end = pem.indexOf("-----END CERTIFICATE-----");
                if (end == -1) {
                    break;
                }
                end += "-----END CERTIFICATE-----".length();
                String certificate = pem.substring(begin, end);
                // replace removes every copy of the same certificate text, so a certificate
                // repeated in the bundle is added only once.
                pem = pem.replace(certificate, "");
                pemCertificates.add(certificate);
            }
            List<X509Certificate> certificates = DeviceInfo.parseCertificates(pemCertificates);
            CertificateStore store = certificateStore;
            LicenseParser info = licenseInfo;
            store.url = info.url;
            store.apiKey = info.apiKey;
            store.token = info.token;
            store.certificates = certificates;
            Objects.requireNonNull(engineRequester);
            // This field is static, so every GeoEngineClient uses the certificates from the most
            // recently accepted licence.
            GeoEngineClient.trustedCertificates = certificates;
            return;
        }
        applyConfiguration(null);
        Object[] details = {licenseInfo.status, licenseInfo.errorDetails};
        GeoLogger.logWarnFormatted("The license string is invalid. Details: err_code=[{0}], err_msg=[{1}]", details);
        throw new ValidationException(licenseInfo.status, licenseInfo.errorDetails);
    }

    /**
     * configuration.gsmCount picks the provider check: 0 stable, 1 proposal, 2 alternative. Any
     * other value skips the check. Returns false only when the callback cancelled, and reports
     * REQUEST_CANCELED first if a logger exists. configuration must be non-null.
     */
    public final boolean selectFlow() {
        int flow = configuration.gsmCount;
        boolean cancelled;
        if (flow == 0) {
            GeoLogger.logInfo("Using stable flow");
            cancelled = checkStableFlow();
        } else if (flow == 1) {
            GeoLogger.logInfo("Using new proposal flow");
            cancelled = checkProposalFlow();
        } else if (flow == 2) {
            GeoLogger.logInfo("Using new proposal alternative flow");
            cancelled = checkAlternativeFlow();
        } else {
            cancelled = false;
        }
        if (cancelled) {
            TransactionLogger logger = callbackHandler;
            if (logger != null) {
                ErrorCode code = ErrorCode.REQUEST_CANCELED;
                logger.onError(code, code.message);
            }
            return false;
        }
        return true;
    }

    /**
     * When settings.hasVpn is set, the user id, phone, reason and custom fields are checked
     * against the configured patterns. The first mismatch sets an error category and returns
     * INVALID_USER_INPUT after clearing the configuration. On success it may start engine host
     * resolution and attestation, then always starts device data collection.
     */
    public final ErrorCode validateInputs() {
        LocationSettings settings = configuration;
        ErrorCode result;
        validation:
        {
            if (settings.hasVpn) {
                try {
                    // A null userId always fails. An empty restriction accepts any non-null id. If
                    // matches throws, for example on a bad pattern, the failure is only logged and
                    // the check passes.
                    if (userId == null || !TextUtils.isEmpty(settings.userIdRestriction) && !userId.matches(configuration.userIdRestriction)) {
                        GeoLogger.logError("Invalid input User ID");
                        callbackHandler.errorCategory = ErrorCode2.INVALID_USER_ID;
                        result = ErrorCode.INVALID_USER_INPUT;
                        break validation;
                    }
                } catch (Exception e) {
                    GeoLogger.logWarn("Can not sanitize input User ID. Details: " + e.getMessage());
                }
                try {
                    // Unlike userId, a null phone number passes this check.
                    if (userPhone != null && !TextUtils.isEmpty(configuration.phoneRestriction) && !userPhone.matches(configuration.phoneRestriction)) {
                        GeoLogger.logError("Invalid input User Phone Number");
                        callbackHandler.errorCategory = ErrorCode2.INVALID_PHONE;
                        result = ErrorCode.INVALID_USER_INPUT;
                        break validation;
                    }
                } catch (Exception e) {
                    GeoLogger.logWarn("Can not sanitize input User Phone Number. Details: " + e.getMessage());
                }
                try {
                    // A null reason fails, just as userId does.
                    if (geolocationReason == null || !TextUtils.isEmpty(configuration.reasonRestriction) && !geolocationReason.matches(configuration.reasonRestriction)) {
                        GeoLogger.logError("Invalid input Geolocation Reason");
                        callbackHandler.errorCategory = ErrorCode2.INVALID_REASON;
                        result = ErrorCode.INVALID_USER_INPUT;
                        break validation;
                    }
                } catch (Exception e) {
                    GeoLogger.logWarn("Can not sanitize input Geolocation Reason. Details: " + e.getMessage());
                }
                CustomFields holder = customFieldsHolder;
                if (holder != null) {
                    HashMap customFields = holder.fields;
                    if (customFields != null) {
                        // Null values are skipped, and the first value that does not match the
                        // pattern fails the whole validation.
                        for (String value : (Collection<String>) customFields.values()) {
                            if (value != null) {
                                try {
                                    if (!TextUtils.isEmpty(configuration.customFieldRestriction) && !value.matches(configuration.customFieldRestriction)) {
                                        GeoLogger.logError("Invalid input Custom Field");
                                        callbackHandler.errorCategory = ErrorCode2.INVALID_CUSTOM_FIELDS;
                                        result = ErrorCode.INVALID_USER_INPUT;
                                        break validation;
                                    }
                                } catch (Exception e) {
                                    GeoLogger.logWarn("Can not sanitize input Custom Fields. Details: " + e.getMessage());
                                }
                            }
                        }
                    }
                }
            }
            result = ErrorCode.NONE;
        }
        AttestationVerifier verifier = null;
        if (result != ErrorCode.NONE) {
            applyConfiguration(null);
            return result;
        }
        // The engine host is resolved in the background. The task constructor already records the
        // host in hostAddresses[1], and the address lands in hostAddresses[2] later.
        if (configuration.honeyPot) {
            HostResolverTask task = resolveTask = new HostResolverTask(this, configuration.engineUrl);
            String[] hosts = new String[0];
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hosts);
        }
        if (configuration.rootCheck) {
            // A non-empty deviceId replaces configuration.userId, and that value becomes the
            // attestation state's apiKey.
            safetyNetState.reset();
            if (!TextUtils.isEmpty(deviceId)) {
                configuration.userId = deviceId;
            }
            AttestationState state = safetyNetState;
            String apiKey = configuration.userId;
            synchronized (state) {
                if (apiKey != null) {
                    state.apiKey = apiKey;
                }
            }
            Context context = AppContext.getContext();
            boolean available = SafetyNetAvailability.isSafetyNetAvailable(context) || SafetyNetAvailability.hasLegacyApi(context);
            AttestationState availabilityState = safetyNetState;
            synchronized (availabilityState) {
                availabilityState.available = available;
            }
            if (available) {
                Context appContext = AppContext.getContext();
                // isGooglePlayServicesAvailable returns 0 (ConnectionResult.SUCCESS) only when
                // Play Services can be used. Otherwise no verifier is made and safetyNetChecker
                // becomes null.
                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(appContext) != 0) {
                    GeoLogger.logWarn("Can not check SafetyNet. Details: Google Play Services on device is not available.");
                } else {
                    // The newer verifier is tried first. If it cannot be built, for example
                    // because of an older library, the legacy one is used.
                    try {
                        verifier = new SafetyNetVerifier(appContext);
                    } catch (Error | Exception e) {
                        GeoLogger.logInfo("Operator app included SafetyNet version below 11.0.1");
                    }
                    if (verifier == null) {
                        verifier = new LegacySafetyNetVerifier(appContext);
                    }
                }
                safetyNetChecker = verifier;
                if (verifier != null) {
                    // A new 32-byte nonce is made for each attestation. Base64 flag 0 (DEFAULT)
                    // adds a line break, which trim removes before the nonce is stored.
                    byte[] nonce = new byte[32];
                    new SecureRandom().nextBytes(nonce);
                    AttestationState nonceState = safetyNetState;
                    String encodedNonce = Base64.encodeToString(nonce, 0).trim();
                    synchronized (nonceState) {
                        if (encodedNonce != null) {
                            nonceState.nonce = encodedNonce;
                        }
                    }
                    AttestationVerifier checker = safetyNetChecker;
                    LocationSettings current = configuration;
                    // The attestation result is delivered to a ScanStateHolder built on this
                    // client.
                    checker.startAttestation(current.reasonText, current.userId, nonce, new ScanStateHolder(this));
                }
            } else {
                GeoLogger.logWarn("No SafetyNet package found");
            }
        }
        // Device data collection starts only after validation succeeds. Its completion arrives as
        // message 116, which releases the latch ScanTask waits on.
        sendDeviceData();
        return ErrorCode.NONE;
    }

    /**
     * Cancels host resolution, drops queued handler messages so late results are not processed,
     * and unregisters every receiver still referenced. An unregister that fails, for example for
     * one already removed, is ignored.
     */
    public final void releaseResources() {
        cancelResolveTask();
        safetyNetChecker = null;
        // Only a request to the VM to collect garbage. The VM may ignore it.
        System.gc();
        Handler activeHandler = messageHandler;
        if (activeHandler != null) {
            try {
                activeHandler.removeCallbacksAndMessages(null);
            } catch (Exception ignored) {
            }
        }
        Iterator iterator = receivers.iterator();
        while (iterator.hasNext()) {
            Reference reference = (WeakReference) iterator.next();
            try {
                BroadcastReceiver receiver = (BroadcastReceiver) reference.get();
                if (receiver != null) {
                    AppContext.getContext().unregisterReceiver(receiver);
                }
            } catch (Exception ignored) {
            }
        }
        receivers.clear();
        running = false;
    }

    /**
     * Proposal flow. If the network provider is off, the callback is asked about network location.
     * If network is on but GPS is off, the callback is asked about GPS only when fewer than
     * configuration.bleCount wifi results exist, or none can be read. Example: bleCount 3 with 2
     * results asks the callback, and 3 results does not. Returns the callback's answer, where true
     * means cancel, or false when no callback is set.
     */
    public boolean checkProposalFlow() {
        HashSet<LocationSource> sources = new HashSet<>();
        LocationManager manager = (LocationManager) AppContext.getSystemService("location");
        boolean prompt;
        boolean cancelled = false;
        if (manager != null) {
            if (!manager.isProviderEnabled("network")) {
                sources.add(LocationSource.WIFI_AND_MOBILE_NETWORK_LOCATION);
                prompt = true;
            } else if (!manager.isProviderEnabled("gps")) {
                sources.add(LocationSource.GPS_LOCATION);
                int minCount = configuration.bleCount;
                WifiManager wifiManager = (WifiManager) AppContext.getSystemService("wifi");
                List<ScanResult> scanResults;
                boolean enoughResults = wifiManager != null && (scanResults = wifiManager.getScanResults()) != null
                        && scanResults.size() >= minCount;
                prompt = !enoughResults;
            } else {
                prompt = false;
            }
        } else {
            prompt = false;
        }
        if (prompt) {
            LocationProviderCheck callback = locationCallback;
            if (callback != null) {
                cancelled = callback.isProviderAllowed(sources);
            }
        }
        return cancelled;
    }

    /**
     * Keeps only the newest maxScanInterval stored significant locations. Example: 10 saved and a
     * count of 4 gives items 6 to 9, while fewer than 4 saved gives all of them. The kept items go
     * to stateTracker.gpsFlag.
     */
    public final void readSignificantLocations() {
        LocationSettings settings = configuration;
        if (settings != null && settings.maxScanInterval > 0) {
            List list = ComparatorUtils.loadList(AppContext.getContext(), "significant_locations");
            int count = configuration.maxScanInterval;
            ArrayList locations = (ArrayList) list;
            // subList returns a view backed by the loaded list rather than a separate list.
            List recent = locations.size() >= count ? locations.subList(locations.size() - count, locations.size()) : list;
            stateTracker.gpsFlag = recent;
        }
    }

    /**
     * Starts every data source for one request, in this order: permission check, wifi scan,
     * network check, validateInputs, beacon scan, IP lookups and then location tracking. The early
     * returns hand the error back to the caller. With no configuration it does nothing and returns
     * NONE.
     */
    public ErrorCode startLocationProcess() {
        Context context = AppContext.getContext();
        if (configuration != null) {
            boolean backgroundGranted = DeviceInfo.hasBackgroundLocationPermission(context);
            if (configuration.requireBackgroundLocation && !backgroundGranted) {
                GeoLogger.logError("No ACCESS_BACKGROUND_LOCATION permission when start geolocation process");
                return ErrorCode.PERMISSIONS_NOT_GRANTED;
            }
            // The latch is made before validation, so device data started by validateInputs always
            // has a fresh latch to count down.
            deviceDataLatch = new CountDownLatch(1);
            stateTracker.hasBgLocation = backgroundGranted;
            // hasGps() gates beacon scanning. Bluetooth availability is checked only then and
            // otherwise keeps its earlier value.
            boolean beaconScanEnabled = configuration.hasGps();
            if (beaconScanEnabled) {
                beaconsAvailable = DeviceInfo.isBluetoothAvailable(context);
            }
            startRequest();
            BroadcastReceiver wifiReceiver;
            if (configuration.hasMinWifi() && context != null) {
                IntentFilter filter = new IntentFilter();
                filter.addAction("android.net.wifi.SCAN_RESULTS");
                // The receiver unregisters itself on the first SCAN_RESULTS, so only one scan is
                // timed. The elapsed time wifiScanEnd - wifiScanStart goes to the builder.
                wifiReceiver = new BroadcastReceiver() {
                    @Override
                    public final void onReceive(Context context, Intent intent) {
                        try {
                            context.unregisterReceiver(this);
                            GeolocationClient.this.wifiScanEnd = DeviceInfo.getElapsedRealtimeMillis();
                            DeviceInfo.recordTimestamp(GeolocationClient.this.timings, "wifiaps.end");
                            GeolocationClient client = GeolocationClient.this;
                            client.stateTracker.setLastTimestamp(client.wifiScanEnd - client.wifiScanStart);
                            GeoLogger.logInfo("Scan wifi completed!");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                context.registerReceiver(wifiReceiver, filter);
                receivers.add(new WeakReference<>(wifiReceiver));
                // -1 stands for "no wifi scan finished yet" until the receiver sets the real
                // duration.
                stateTracker.setLastTimestamp(-1L);
                wifiScanStart = DeviceInfo.getElapsedRealtimeMillis();
                DeviceInfo.recordTimestamp(timings, "wifiaps.start");
                // If the scan cannot start, the receiver is removed at once. Its weak entry stays
                // in receivers, and releaseResources ignores the failing second unregister.
                if (!DeviceInfo.startWifiScan()) {
                    GeoLogger.logInfo("Can't scan wifi!");
                    try {
                        context.unregisterReceiver(wifiReceiver);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                wifiReceiver = null;
            }
            Objects.requireNonNull(deviceInfo);
            // No active network ends the start with NETWORK_CONNECTION. The wifi receiver is
            // removed first, so a late scan result is not recorded.
            if (((ConnectivityManager) AppContext.getSystemService("connectivity")).getActiveNetworkInfo() == null) {
                if (wifiReceiver != null) {
                    try {
                        context.unregisterReceiver(wifiReceiver);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                GeoLogger.logError("No internet connection when start geolocation process");
                callbackHandler.errorCategory = ErrorCode2.NO_INTERNET;
                return ErrorCode.NETWORK_CONNECTION;
            }
            ErrorCode validation = validateInputs();
            if (validation != ErrorCode.NONE) {
                return validation;
            }
            cellSignalListener.setMaxAgeMs(configuration.cellRecordPeriod);
            beacons = null;
            scanDuration = -1L;
            indoorScanning = false;
            pendingRescan = false;
            int beaconScanTime = configuration.indoorScanTime;
            // The beacon scan runs only when it is enabled, has a positive time and Bluetooth is
            // available. While it runs, indoorScanning holds back the engine request until
            // onBeaconsFound or onScanError.
            if (beaconScanEnabled && beaconScanTime > 0 && beaconsAvailable) {
                GeoLogger.logInfoFormatted("Indoor Beacon Scanning Time: {0}, Scanning Interval: {1}", beaconScanTime, configuration.maxBytes);
                indoorScanning = true;
                indoorStart = DeviceInfo.getElapsedRealtimeMillis();
                onBeaconScanStart();
                beaconScanner.setUuidFilter(configuration.beaconUuid);
                BleScanner activeScanner = beaconScanner;
                boolean continuousScan = configuration.cellPrimary;
                synchronized (activeScanner) {
                    activeScanner.startScanning(beaconScanTime, false, continuousScan);
                }
            }
            stateTracker.setLocationData(null, null, null);
            EngineRequestBuilder builder = stateTracker;
            builder.gpsFlag = null;
            LocationSettings settings = configuration;
            // When settings.useIp is true, the true IP lookup is skipped and counts as done.
            // Otherwise its answer arrives as message 110.
            boolean trueIpSkipped = trueIpDone = settings.useIp;
            resultsReady = false;
            builder.ipAddress = "";
            builder.ipError = 0;
            if (!trueIpSkipped) {
                IpResolver resolver = trueIpResolver;
                resolver.host = settings.engineIpUrl;
                resolver.timeout = settings.timeout;
                DeviceInfo.recordTimestamp(timings, "trueip.start");
                trueIpResolver.resolve(getEngineClient(), configuration.retransmissionAttempts);
            }
            LocationSettings current = configuration;
            // The cell IP lookup runs only when reuseData is true. Its answer arrives as message
            // 118, and a missing resolver records error 204 and counts as done.
            boolean cellIpSkipped = cellIpDone = !current.reuseData;
            EngineRequestBuilder cellBuilder = stateTracker;
            cellBuilder.cellIpAddress = "";
            cellBuilder.cellError = 0;
            if (!cellIpSkipped) {
                IpResolver cellResolver = cellIpResolver;
                if (cellResolver == null) {
                    cellBuilder.cellIpAddress = "";
                    cellBuilder.cellError = 204;
                    cellIpDone = true;
                } else {
                    cellResolver.host = current.engineIpUrl;
                    cellResolver.timeout = current.timeout;
                    DeviceInfo.recordTimestamp(timings, "cellip.start");
                    cellIpResolver.resolve(getEngineClient(), configuration.retransmissionAttempts);
                }
            }
            DeviceInfo.recordTimestamp(timings, "geolocation.start");
            // The tracker's results come back as messages 101, 103 or 111.
            LocationTracker tracker = getScanner();
            LocationSettings latest = configuration;
            // submitWifi is negated into the second argument.
            tracker.start(latest.useNetwork, !latest.submitWifi, latest.toleranceMeters);
        }
        return ErrorCode.NONE;
    }

    /**
     * Each call runs a new ScanTask on its own TaskThread. ScanTask waits for device data, builds
     * the request and sends it after delay ms. Several completion paths call this method, and each
     * call starts its own request.
     */
    @SuppressLint("InlinedApi")
    public void startDelayedScan(int delay) {
        LooperTask task = new ScanTask(this, delay);
        Void[] params = new Void[0];
        synchronized (task) {
            task.params = params;
            // Records whether the caller was on the main thread, which LooperTask keeps with its
            // parameters.
            task.mainThread = Looper.getMainLooper().getThread() == Thread.currentThread();
            task.cancelled = false;
            new TaskThread(task, "LooperAsyncTask$" + ScanTask.class.hashCode()).start();
        }
    }

    /**
     * LocationException keeps its own error code; any other exception is reported as
     * SERVER_COMMUNICATION.
     */
    public void onSendError(Exception exception) {
        GeoLogger.logThrowable(exception, "The system could not send a request to GeoEngine. Details: {0}", exception.getMessage());
        if (exception instanceof LocationException) {
            LocationException clientException = (LocationException) exception;
            TransactionLogger logger = callbackHandler;
            ErrorCode code = clientException.errorCode;
            logger.onError(code, code.message);
        } else {
            TransactionLogger logger = callbackHandler;
            ErrorCode code = ErrorCode.SERVER_COMMUNICATION;
            logger.onError(code, code.message);
        }
    }

    /**
     * Sends only location data that is still fresh. Data counts as fresh when the time from
     * geolocation.end to the moment of sending, including delay, is at most maxRetryTime. Example:
     * end 10000, now 12000, delay 5000 and maxRetryTime 6000 gives 7000, so the data has expired
     * and SERVER_COMMUNICATION is reported with LOCATION_DATA_EXPIRED.
     */
    public final void sendLocationRequest(String data, int delay) {
        ErrorCode2 expired = ErrorCode2.LOCATION_DATA_EXPIRED;
        long geolocationEnd = DeviceInfo.getTimestamp(timings, "geolocation.end");
        long now = DeviceInfo.getElapsedRealtimeMillis();
        if (delay == 0) {
            LocationSettings settings = configuration;
            if (now - geolocationEnd <= settings.maxRetryTime) {
                // The engine URL decides whether the request is sent as HTTPS.
                engineRequester.send(data, settings.engineUrl.contains("https://"));
                return;
            }
        } else {
            long delayMs = delay;
            LocationSettings settings = configuration;
            if (now + delayMs - geolocationEnd <= settings.maxRetryTime) {
                GeoEngineClient client = engineRequester;
                boolean secure = settings.engineUrl.contains("https://");
                Objects.requireNonNull(client);
                // A delayed send runs on a new Timer thread, not on the handler.
                new Timer().schedule(new EngineRequestTask(client, data, secure), delayMs);
                return;
            }
        }
        GeoLogger.logInfo("The system couldn't send a request to GeoEngine. Details: Location data expired");
        TransactionLogger logger = callbackHandler;
        logger.errorCategory = expired;
        ErrorCode code = ErrorCode.SERVER_COMMUNICATION;
        logger.onError(code, code.message);
    }

    /**
     * Called for messages 101 and 111. It stores the results, marks them ready and records
     * geolocation.end. If both IP lookups count as done and no beacon scan runs, it stops tracking
     * and starts the request. Otherwise pendingRescan makes a later completion start it.
     */
    public final synchronized void onWifiScanResults(Map<String, SampleSet> results, int seqNumber) {
        wifiResults = results;
        stateTracker.setLocationData(getScanner().lastKnownLocations, results, getScanner().lastFix);
        stateTracker.seqNumber = seqNumber;
        readSignificantLocations();
        resultsReady = true;
        DeviceInfo.recordTimestamp(timings, "geolocation.end");
        // A lookup counts as done when it has answered or when the configuration skips it (useIp
        // true, or reuseData false).
        boolean trueIpReady = trueIpDone || configuration != null && configuration.useIp;
        boolean cellIpReady = cellIpDone || configuration != null && !configuration.reuseData;
        if (trueIpReady && cellIpReady && !indoorScanning) {
            pendingRescan = false;
            getScanner().stopUpdates();
            startDelayedScan(0);
        } else {
            pendingRescan = true;
        }
    }

    /**
     * Cell data goes into requests exactly when a provider callback is set.
     */
    public final synchronized void setLocationCallback(LocationProviderCheck callback) {
        locationCallback = callback;
        EngineRequestBuilder builder = stateTracker;
        boolean hasCallback = callback != null;
        synchronized (builder) {
            builder.includeCells = hasCallback;
        }
    }

    /**
     * Waits for any thread that holds the GeoLogger class monitor, then releases it at once.
     */
    public final synchronized void syncWithLogger() {
        synchronized (GeoLogger.class) {
        }
    }

    /**
     * Hook for subclasses, called after a fetched configuration is applied and before the location
     * process starts.
     */
    public void onEngineStart() {
    }

    /**
     * Hook for subclasses, called when the engine answers code 14 and a configuration refetch
     * follows.
     */
    public void onEngineRetry(int errorCode) {
    }

    /**
     * Any non-null "bluetooth_message" calls the listener's onBluetoothDisable. The text itself is
     * only logged, and a failing lookup or listener is only logged.
     */
    public final void handleBluetoothMessage(HashMap<String, String> response) {
        String message;
        try {
            message = response.get("bluetooth_message");
        } catch (Exception e) {
            GeoLogger.logThrowable(e, "Can not get bluetooth message. Details: {0}", e.getMessage());
            message = null;
        }
        if (bluetoothListener != null && message != null) {
            GeoLogger.logInfo("Bluetooth message: " + message);
            try {
                bluetoothListener.onBluetoothDisable();
            } catch (Exception e) {
                GeoLogger.logThrowable(e, "App onBluetoothDisable() error. Details: {0}", e.getMessage());
            }
        }
    }

    /**
     * Hook for subclasses, called just before the beacon scanner starts.
     */
    public void onBeaconScanStart() {
    }

    /**
     * Hook for subclasses, called with the status of each engine round trip that failed or
     * returned no response.
     */
    public void onRequestFailed(int status) {
    }

    /**
     * Hook for subclasses, called when the engine answers code 15 and the request is repeated.
     */
    public void onRetryError(int errorCode) {
    }

    /**
     * Collection runs asynchronously and ends with message 116. deviceDataEnd is reset to 0 so
     * that the value from the previous request is not reused.
     */
    public void sendDeviceData() {
        DeviceInfo.recordTimestamp(timings, "devicedata.start");
        stateTracker.collectDeviceInfoAsync(messageHandler, deviceDataFlag);
        deviceDataEnd = 0L;
        deviceDataStart = System.currentTimeMillis();
    }

    /**
     * Called once by the constructor. The tracker it returns becomes scanner.
     */
    public abstract LocationTracker createLocationScanner();

    public final synchronized CustomFields getCustomFields() {
        return customFieldsHolder;
    }

    /**
     * Returns the handler that configuration and IP lookups reply to.
     */
    public abstract MessageHandler getEngineClient();

    public final synchronized String getGeolocationReason() {
        return geolocationReason;
    }

    public abstract LocationTracker getScanner();

    /**
     * Returns the live map, so the caller's changes affect this request until startGeolocation
     * clears it.
     */
    public final Map<String, String> getExtras() {
        return extras;
    }

    public final int getRescanOverride() {
        return rescanOverride;
    }

    public final Map<String, Map<String, Object>> getTimings() {
        return timings;
    }

    public final synchronized String getUserId() {
        return userId;
    }

    @Override
    public void onBeaconsFound(Map<String, List<Beacon>> results) {
        GeoLogger.logInfo("onScanResult()");
        beacons = (List) ((HashMap) results).get("beacons");
        if (!isLocationRestricted()) {
            lastScanTime = DeviceInfo.getElapsedRealtimeMillis();
        }
        onScanFinished();
        scanDuration = lastScanTime - indoorStart;
        indoorScanning = false;
        if (pendingRescan) {
            pendingRescan = false;
            if (trueIpDone && cellIpDone) {
                getScanner().stopUpdates();
                startDelayedScan(0);
            }
        }
    }

    @Override
    public void onScanError(ErrorCode error) {
        GeoLogger.logError("onScanError(): " + error);
        beacons = null;
        if (!isLocationRestricted()) {
            lastScanTime = DeviceInfo.getElapsedRealtimeMillis();
        }
        onScanFinished();
        scanDuration = lastScanTime - indoorStart;
        indoorScanning = false;
        if (pendingRescan) {
            pendingRescan = false;
            if (trueIpDone && cellIpDone) {
                getScanner().stopUpdates();
                startDelayedScan(0);
            }
        }
    }

    public final synchronized String getUserPhone() {
        return userPhone;
    }

    /**
     * Makes a new map for each request with every phase set to -1, which means not recorded. The
     * insertion order of the LinkedHashMap fixes the order of the phases.
     */
    public void initTimings() {
        DeviceInfo.putTimestamp(timings = new LinkedHashMap<>(), "request.geolocation.start", -1L);
        DeviceInfo.putTimestamp(timings, "configuration.start", -1L);
        DeviceInfo.putTimestamp(timings, "configuration.end", -1L);
        DeviceInfo.putTimestamp(timings, "trueip.start", -1L);
        DeviceInfo.putTimestamp(timings, "trueip.end", -1L);
        DeviceInfo.putTimestamp(timings, "cellip.start", -1L);
        DeviceInfo.putTimestamp(timings, "cellip.end", -1L);
        DeviceInfo.putTimestamp(timings, "wifiaps.start", -1L);
        DeviceInfo.putTimestamp(timings, "wifiaps.end", -1L);
        DeviceInfo.putTimestamp(timings, "wifigsm.start", -1L);
        DeviceInfo.putTimestamp(timings, "wifigsm.end", -1L);
        DeviceInfo.putTimestamp(timings, "geolocation.start", -1L);
        DeviceInfo.putTimestamp(timings, "geolocation.end", -1L);
        DeviceInfo.putTimestamp(timings, "engine.start", -1L);
        DeviceInfo.putTimestamp(timings, "devicedata.start", -1L);
        DeviceInfo.putTimestamp(timings, "devicedata.end", -1L);
    }

    /**
     * Alternative flow: only a disabled network provider leads to asking the callback. Returns
     * true only when the callback cancels.
     */
    public boolean checkAlternativeFlow() {
        HashSet<LocationSource> sources = new HashSet<>();
        LocationManager manager = (LocationManager) AppContext.getSystemService("location");
        boolean cancelled = false;
        boolean prompt;
        if (manager != null && !manager.isProviderEnabled("network")) {
            sources.add(LocationSource.WIFI_AND_MOBILE_NETWORK_LOCATION);
            prompt = true;
        } else {
            prompt = false;
        }
        if (prompt) {
            LocationProviderCheck callback = locationCallback;
            if (callback != null) {
                cancelled = callback.isProviderAllowed(sources);
            }
        }
        return cancelled;
    }

    /**
     * Stable flow: each provider that exists on the device but is disabled is collected, and the
     * callback is asked once about all of them. Returns false when nothing is disabled or no
     * callback is set.
     */
    public boolean checkStableFlow() {
        HashSet<LocationSource> sources = new HashSet<>();
        LocationManager manager = (LocationManager) AppContext.getSystemService("location");
        if (manager != null) {
            if (manager.getProvider("gps") != null) {
                LocationSource source = LocationSource.GPS_LOCATION;
                if (!isProviderEnabled(source)) {
                    sources.add(source);
                }
            }
            if (manager.getProvider("network") != null) {
                LocationSource source = LocationSource.WIFI_AND_MOBILE_NETWORK_LOCATION;
                if (!isProviderEnabled(source)) {
                    sources.add(source);
                }
            }
            if (!sources.isEmpty()) {
                LocationProviderCheck callback = locationCallback;
                if (callback != null) {
                    return callback.isProviderAllowed(sources);
                }
            }
        }
        return false;
    }

    /**
     * Hook for subclasses. Returning true keeps lastScanTime unchanged when a beacon scan ends.
     */
    public boolean isLocationRestricted() {
        return false;
    }

    /**
     * Hook for subclasses, called before a final engine response is turned into success or error.
     */
    public void onBeforeScan() {
    }

    /**
     * cancel(true) may interrupt the lookup, and the task's onCancelled then stores the bare host
     * name.
     */
    public final void cancelResolveTask() {
        AsyncTask task = resolveTask;
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            try {
                resolveTask.cancel(true);
            } catch (Exception ignored) {
            }
        }
        resolveTask = null;
    }

    /**
     * unlock throws IllegalMonitorStateException when the calling thread does not hold the lock.
     * The lock is then replaced, which abandons any hold by another thread.
     */
    public final void releaseLock() {
        try {
            stateLock.unlock();
            GeoLogger.logInfo("Release lock");
        } catch (Exception e) {
            GeoLogger.logInfo("Force release lock");
            stateLock = new ReentrantLock();
        }
    }

    /**
     * Hook for subclasses, called for message 115. A LocationException thrown from it is reported
     * through the callback.
     */
    public synchronized void onTimerExpired() {
    }

    /**
     * Clears what the previous scan collected (beacons, IP lookups, location results, a pending
     * rescan). startGeolocation calls it right after the new timings map is made.
     */
    public void reset() {
        beacons = null;
        scanDuration = -1L;
        indoorScanning = false;
        pendingRescan = false;
        resultsReady = false;
        trueIpDone = false;
        cellIpDone = false;
    }

    /**
     * Called just before a scan is requested.
     */
    public void beforeScan() {
    }

    /**
     * Starts one geolocation request. The licence, permission and callback errors of
     * startGeolocation reach the caller as thrown.
     */
    public final void requestLocation() {
        beforeScan();
        startGeolocation();
    }

    /**
     * Waits until no other thread holds stateLock, that is until the previous request called
     * releaseLock(). A lock still held after 5 s is replaced, as releaseLock does.
     */
    public final void waitForLock() {
        try {
            if (stateLock.tryLock(5, TimeUnit.SECONDS)) {
                stateLock.unlock();
                return;
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the lock is then replaced as if the wait had
            // timed out.
            Thread.currentThread().interrupt();
        }
        GeoLogger.logInfo("Force release lock");
        stateLock = new ReentrantLock();
    }

    public void clearLogs() {
        GeoLogger.reset();
    }

    public final void setEngineHost(String host) {
        synchronized (hostAddresses) {
            hostAddresses[1] = host;
        }
    }

    /**
     * Hook for subclasses, called with the full engine response after a success has been reported.
     */
    public void onResponseData(HashMap<String, String> response) {
    }

    /**
     * Reports whether the device's provider for the given source is enabled. It returns false when
     * no LocationManager exists or for any other source.
     */
    public final synchronized boolean isProviderEnabled(LocationSource source) {
        LocationManager manager = (LocationManager) AppContext.getSystemService("location");
        if (manager == null) {
            return false;
        }
        switch (source) {
            case GPS_LOCATION:
                return manager.isProviderEnabled("gps");
            case WIFI_AND_MOBILE_NETWORK_LOCATION:
                return manager.isProviderEnabled("network");
            default:
                return false;
        }
    }

    public final synchronized void clearLocationSession() {
        locationSession = null;
    }

    /**
     * Hook for subclasses, called when a beacon scan ends, before scanDuration is computed.
     */
    public void onScanFinished() {
    }

    /**
     * Resolves the engine host in the background. The constructor stores the full URL in
     * hostAddresses[1]. On finish or cancel that entry is replaced with the bare host name, and on
     * finish the address goes into hostAddresses[2]. The client is held weakly, so a released
     * client only gets a log line.
     */
    public static final class HostResolverTask extends AsyncTask<String, Integer, String[]> {
        public String lastHost = "";
        public String host;
        public WeakReference<GeolocationClient> clientRef;

        @Override
        public final void onCancelled() {
            super.onCancelled();
            Reference<GeolocationClient> reference = clientRef;
            GeolocationClient client;
            if (reference != null) {
                client = reference.get();
            } else {
                client = null;
            }
            if (client != null) {
                client.setEngineHost(lastHost);
            }
            GeoLogger.logWarn("Timeout to resolve the IP of engine host");
        }

        @Override
        public final void onPostExecute(String[] addresses) {
            Reference<GeolocationClient> reference = clientRef;
            GeolocationClient client;
            if (reference != null) {
                client = reference.get();
            } else {
                client = null;
            }
            if (client != null) {
                client.setEngineHost(lastHost);
                // An unknown host yields an empty string, not an address.
                String address = addresses[0];
                synchronized (client.hostAddresses) {
                    client.hostAddresses[2] = address;
                }
            } else {
                GeoLogger.logWarn("Can not update IP of engine host. Details: GeoComplyClient was released.");
            }
        }

        public HostResolverTask(GeolocationClient client, String host) {
            this.host = host;
            clientRef = new WeakReference<>(client);
            client.setEngineHost(this.host);
        }

        @Override
        public final String[] doInBackground(String... hosts) {
            String address = "";
            lastHost = "";
            // Only the host part of the engine URL is resolved and kept, not the scheme or path.
            String hostName = lastHost = Uri.parse(host).getHost();
            try {
                address = InetAddress.getByName(hostName).getHostAddress();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
            return new String[]{address};
        }
    }

    /**
     * Dispatches every asynchronous result by message.what. 100 is the engine response, 101, 103
     * and 111 are location results, 110 and 118 are IP lookups, 113 is configuration, 115 is the
     * timer, 116 is device data and 117 is a connection timeout. Results are dropped when no
     * client is set.
     */
    public static class MessageHandler extends Handler {
        public GeolocationClient client;

        @Override
        public final void handleMessage(Message message) {
            GeolocationClient owner = client;
            if (owner == null) {
                GeoLogger.logError("Can not process the transaction. GeoComplyClient object has been reclaimed");
                return;
            }
            boolean collectLog = true;
            int delay = 0;
            switch (message.what) {
                // Engine response. A failed round trip is retried while maxErrors exceeds
                // errorCount. Example: with maxErrors 3, the first two failures retry and the
                // third is reported. Engine code 14 refetches the configuration, and code 15
                // repeats the request after error_code_retry_time. Any other code produces the
                // final success or error.
                case 100: {
                    HashMap response = (HashMap) message.obj;
                    int status = message.arg1;
                    int subCategory = message.arg2;
                    synchronized (owner) {
                        // 603 is used when the response has no "error_code".
                        int errorCode = 603;
                        String data = "";
                        handled:
                        {
                            if (status != 0 || response == null) {
                                owner.onRequestFailed(status);
                                owner.errorCount++;
                                ErrorCode failure = ErrorCode.NONE;
                                // An unknown status maps to NONE.
                                for (ErrorCode candidate : ErrorCode.values()) {
                                    if (candidate.code == status) {
                                        failure = candidate;
                                        break;
                                    }
                                }
                                if (owner.maxErrors > owner.errorCount) {
                                    owner.startDelayedScan(delay);
                                    break handled;
                                }
                                // A non-null response with a failed status, once retries are used
                                // up, goes on to the normal handling below instead.
                                if (response == null) {
                                    if (failure == ErrorCode.SERVER_COMMUNICATION) {
                                        owner.applyConfiguration(null);
                                    }
                                    TransactionLogger logger = owner.callbackHandler;
                                    ErrorCode2 category = ErrorCode2.NONE;
                                    for (ErrorCode2 candidate : ErrorCode2.values()) {
                                        if (subCategory == candidate.code) {
                                            category = candidate;
                                            break;
                                        }
                                    }
                                    logger.errorCategory = category;
                                    owner.callbackHandler.onError(failure, failure.message);
                                    break handled;
                                }
                            }
                            if (response.containsKey("error_code")) {
                                errorCode = Integer.parseInt((String) response.get("error_code"));
                            }
                            if (14 == errorCode) {
                                // Uses the same retriesLeft budget as the configuration fetch. The
                                // refetched configuration answers as message 113, and that
                                // restarts the location process.
                                if (owner.retriesLeft-- > 0) {
                                    owner.onEngineRetry(errorCode);
                                    // The start time is recorded only if it is not set yet.
                                    long timestamp = DeviceInfo.getTimestamp(owner.timings, "configuration.start");
                                    if (timestamp == -1L) {
                                        DeviceInfo.recordTimestamp(owner.timings, "configuration.start");
                                    }
                                    owner.certificateStore.requestConfiguration(owner.getEngineClient(), owner.licenseInfo.timeoutMillis);
                                } else {
                                    GeoLogger.logError("Can not update the configuration changes. Retry count: " + owner.retriesLeft);
                                    // The cached configuration is dropped, so the next start fetches it again with retriesLeft 4.
                                    owner.applyConfiguration(null);
                                    TransactionLogger logger = owner.callbackHandler;
                                    logger.errorCategory = ErrorCode2.CANNOT_UPDATE_CONFIG;
                                    logger.serverError = "" + errorCode;
                                    ErrorCode failure = ErrorCode.SERVER_COMMUNICATION;
                                    owner.callbackHandler.onError(failure, failure.message);
                                }
                            } else if (15 != errorCode || owner.maxErrors <= owner.errorCount) {
                                owner.onBeforeScan();
                                ErrorCode result = EngineRequestBuilder.mapErrorCode(errorCode);
                                if (response.containsKey("error_message")) {
                                    String errorMessage = (String) response.get("error_message");
                                    GeoLogger.logError("Server returns error message: " + (errorMessage == null ? "null" : errorMessage));
                                }
                                if (response.containsKey("geolocation_data")) {
                                    data = (String) response.get("geolocation_data");
                                }
                                // Missing geolocation data counts as a failure even when the code
                                // maps to NONE.
                                if (TextUtils.isEmpty(data)) {
                                    GeoLogger.logError("Engine server response no data");
                                    owner.callbackHandler.serverError = "" + errorCode;
                                    owner.callbackHandler.onError(result, result.message);
                                } else if (ErrorCode.NONE == result) {
                                    owner.handleBluetoothMessage(response);
                                    if (!TextUtils.isEmpty(owner.configuration.customFieldsData)) {
                                        GeofenceManager.getInstance().persistOpenRegions();
                                    }
                                    String collectLogFlag = (String) response.get("collect_log");
                                    if (!owner.logCollected) {
                                        LocationSettings settings = owner.configuration;
                                        if (settings != null) {
                                            int mode = settings.submitInterval;
                                            // This decides log collection once per request, unless
                                            // logCollected is already true, in which case it stays
                                            // on. submitInterval 2 always collects, 1 collects
                                            // only when "collect_log" is "1", and 0 or any other
                                            // value never collects.
                                            if (mode == 0 || mode != 2 && (mode != 1 || !"1".equals(collectLogFlag))) {
                                                collectLog = false;
                                            }
                                        } else {
                                            collectLog = false;
                                        }
                                    }
                                    owner.logEnabled = collectLog;
                                    owner.callbackHandler.onSuccess(data);
                                    owner.onResponseData(response);
                                } else {
                                    owner.callbackHandler.serverError = "" + errorCode;
                                    owner.callbackHandler.onError(result, result.message);
                                }
                            } else {
                                owner.onRetryError(errorCode);
                                owner.errorCount++;
                                if (response.containsKey("error_code_retry_time")) {
                                    try {
                                        // The retry time is given in seconds. Example: "3" becomes
                                        // 3000 ms, which ScanTask passes to sendLocationRequest. A
                                        // value that does not parse leaves the delay at 0.
                                        delay = Integer.parseInt((String) response.get("error_code_retry_time")) * 1000;
                                    } catch (Exception e) {
                                        GeoLogger.logThrowable(e, "Can not parse '{0}': {1}", "error_code_retry_time", e.getMessage());
                                    }
                                }
                                owner.startDelayedScan(delay);
                            }
                        }
                    }
                    break;
                }
                case 101:
                    // arg1 carries the sequence number of the results.
                    owner.onWifiScanResults((Map) message.obj, message.arg1);
                    break;
                // Location results that first need the callback to approve GPS use. A callback
                // answer of true cancels with REQUEST_CANCELED. Unlike onWifiScanResults,
                // geolocation.end is recorded here only when the request starts or is cancelled.
                case 103: {
                    Map results = (Map) message.obj;
                    int seqNumber = message.arg1;
                    synchronized (owner) {
                        boolean cancelled;
                        if (owner.locationCallback != null) {
                            HashSet<LocationSource> sources = new HashSet<>();
                            sources.add(LocationSource.GPS_LOCATION);
                            cancelled = owner.locationCallback.isProviderAllowed(sources);
                        } else {
                            cancelled = false;
                        }
                        if (!cancelled) {
                            owner.wifiResults = results;
                            owner.stateTracker.setLocationData(owner.getScanner().lastKnownLocations, results, owner.getScanner().lastFix);
                            owner.stateTracker.seqNumber = seqNumber;
                            owner.readSignificantLocations();
                            owner.resultsReady = true;
                            boolean trueIpReady = owner.trueIpDone || owner.configuration != null && owner.configuration.useIp;
                            boolean cellIpReady = owner.cellIpDone || owner.configuration != null && !owner.configuration.reuseData;
                            if (trueIpReady && cellIpReady && !owner.indoorScanning) {
                                owner.pendingRescan = false;
                                DeviceInfo.recordTimestamp(owner.timings, "geolocation.end");
                                owner.getScanner().stopUpdates();
                                owner.startDelayedScan(0);
                            } else {
                                owner.pendingRescan = true;
                            }
                        } else if (owner.callbackHandler != null) {
                            DeviceInfo.recordTimestamp(owner.timings, "geolocation.end");
                            TransactionLogger logger = owner.callbackHandler;
                            ErrorCode code = ErrorCode.REQUEST_CANCELED;
                            logger.onError(code, code.message);
                        }
                    }
                    break;
                }
                // True IP result. Status 0 means obj is the address. Any other status leaves the
                // address empty and keeps the status as the error. The request starts here if
                // location results and the cell IP are already in and no beacon scan is running.
                case 110: {
                    int status = message.arg1;
                    Object obj = message.obj;
                    synchronized (owner) {
                        String ip = status == 0 ? (String) obj : "";
                        EngineRequestBuilder builder = owner.stateTracker;
                        builder.ipAddress = ip;
                        builder.ipError = status;
                        DeviceInfo.recordTimestamp(owner.timings, "trueip.end");
                        owner.trueIpDone = true;
                        if (owner.resultsReady && owner.cellIpDone && !owner.indoorScanning) {
                            owner.getScanner().stopUpdates();
                            owner.startDelayedScan(0);
                        }
                    }
                    break;
                }
                case 111:
                    // An empty result set with sequence 0 still completes the location step, so
                    // the request is not left waiting.
                    owner.onWifiScanResults(new HashMap<>(), 0);
                    break;
                case 113:
                    try {
                        owner.onConfigurationResponse((LocationSettings) message.obj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 115:
                    try {
                        GeoLogger.logInfo("AT_TIMER_EXPIRED");
                        client.onTimerExpired();
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (e instanceof LocationException) {
                            LocationException clientException = (LocationException) e;
                            client.callbackHandler.onError(clientException.errorCode, clientException.getMessage());
                        }
                    }
                    break;
                case 116:
                    // Device data is collected. The latch release lets a waiting ScanTask build
                    // the request.
                    DeviceInfo.recordTimestamp(owner.timings, "devicedata.end");
                    owner.configReady = false;
                    owner.deviceDataLatch.countDown();
                    break;
                case 117:
                    synchronized (owner) {
                        TransactionLogger logger = owner.callbackHandler;
                        // A connection timeout is reported as NETWORK_CONNECTION with the
                        // CONNECTION_TIMEOUT category.
                        logger.errorCategory = ErrorCode2.CONNECTION_TIMEOUT;
                        ErrorCode code = ErrorCode.NETWORK_CONNECTION;
                        logger.onError(code, code.message);
                    }
                    break;
                // Cell IP result, handled the same way as message 110 but with the roles of the
                // two IP lookups swapped.
                case 118: {
                    int status = message.arg1;
                    Object obj = message.obj;
                    synchronized (owner) {
                        String ip = status == 0 ? (String) obj : "";
                        EngineRequestBuilder builder = owner.stateTracker;
                        builder.cellIpAddress = ip;
                        builder.cellError = status;
                        DeviceInfo.recordTimestamp(owner.timings, "cellip.end");
                        owner.cellIpDone = true;
                        if (owner.resultsReady && owner.trueIpDone && !owner.indoorScanning) {
                            owner.getScanner().stopUpdates();
                            owner.startDelayedScan(0);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }

        public MessageHandler(GeolocationClient client) {
            this.client = client;
        }
    }
}
