/*
 * Runs location-fix sessions against LocationManager and, when its client is connected, the Play
 * services fused provider. start resets per-run maps, records last known locations, requests
 * updates through requestUpdates and arms a timeout or rescan task. Each fix reaches FixReceiver
 * under the shared lock, is appended to a per-provider SampleSet, and can end the run once an
 * active provider has reported and a GPS or network/fused sample is accurate enough. sendResult
 * ends a run: it captures the status listener's location, writes provider status into the client's
 * extras, undoes every registration through stopUpdates and posts the samples to the weakly held
 * handler.
 */
package app.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import com.google.android.gms.location.LocationRequest;


import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

import app.location.report.AppContext;
import app.location.report.CompatCheck;
import app.location.report.DeviceInfo;
import app.location.report.GeoLogger;
import app.location.sample.LocationSample;
import app.location.sample.SampleSet;
import geolocation.client.BeaconException;
import geolocation.client.GeolocationClient;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

public abstract class LocationTracker {
    /**
     * GNSS or legacy GPS status and NMEA listener, chosen once by CompatCheck.isGnssSupported;
     * later casts rely on that same check.
     */
    public final LocationSource listener;

    /**
     * Providers whose updates were requested in the current run; cleared by requestUpdates and
     * stopUpdates.
     */
    public final HashSet activeProviders = new HashSet();
    /**
     * Providers that delivered at least one fix since the last requestUpdates.
     */
    public final HashSet providersWithFix = new HashSet();
    /**
     * Held by FixReceiver.onLocationChanged for the whole handling of a fix, including any
     * sendResult it triggers.
     */
    public final ReentrantLock lock = new ReentrantLock();
    public NmeaLocation lastFix = null;
    /**
     * Keyed "gps", "network" and "fused"; a key is present only when that provider had a cached
     * location at start.
     */
    public final HashMap lastKnownLocations = new HashMap();
    /**
     * Synchronized because fixes and readers run on callback and handler paths; sendResult hands
     * this same map to the result handler as msg.obj, and the next start clears it.
     */
    public final Map<String, SampleSet> fixesByProvider = Collections.synchronizedMap(new HashMap());
    public LocationFinderBase locationListener = null;
    /**
     * Weak so the tracker does not keep the result handler alive; results are dropped once it is
     * collected.
     */
    public WeakReference<Handler> handlerRef = null;
    /**
     * Created in start on the calling thread's looper and used to post timeoutTask.
     */
    public Handler handler = null;
    public Runnable timeoutTask = null;
    public boolean externalStarted = false;
    /**
     * Set when GPS or network updates were requested from LocationManager; stopUpdates removes
     * those updates only when it is true.
     */
    public boolean updatesRequested = false;
    /**
     * Elapsed-realtime base for FixReceiver.elapsedMs, taken at the end of requestUpdates.
     */
    public long startTime = 0;
    /**
     * In non-continuous runs with fused available, also asks for network updates.
     */
    public boolean singleUpdate;
    /**
     * Chooses the request branch in requestUpdates and which samples hasNetworkFix checks.
     */
    public boolean continuous;
    public final ServiceState signalTracker;
    public WeakReference<GeolocationClient> clientRef;
    /**
     * −1 until the first start, which sets it to maxAttempts; sendResult reports maxAttempts minus
     * this value.
     */
    public int attemptsLeft = -1;
    public int mode = 0;
    /**
     * True only when enableWifi switched Wi‑Fi on, so stopUpdates turns off only Wi‑Fi that this
     * tracker turned on.
     */
    public boolean wifiTurnedOn = false;
    /**
     * Cached by isFusedAvailable; hasNetworkFix and stopUpdates read the cached value.
     */
    public boolean fusedAvailable = false;
    /**
     * Delay before timeoutTask runs and the elapsed limit after which any fix ends the run.
     */
    public int timeoutMs = 30000;
    /**
     * Minimum time since lastStart before an accurate fix may end the run.
     */
    public int fusedWaitMs = 1;
    public int maxAttempts = 5;
    public boolean autoWifi = true;
    /**
     * 1 arms a TimeoutTask; any other value arms a RescanTask.
     */
    public int strategy = 1;
    /**
     * Accuracy limit in metres for fused and network samples.
     */
    public int networkAccuracy = 280;
    /**
     * Accuracy limit in metres for GPS samples.
     */
    public int gpsAccuracy = 200;
    public long lastStart = 0L;
    /**
     * Built only when Play services report SUCCESS; null otherwise, as is fusedClient.
     */
    public LocationRequest locationRequest;
    public GoogleApiClient fusedClient;

    /**
     * Left empty: connection state is read through isFusedAvailable instead of callbacks.
     */
    public final class ConnectionFailureListener implements GoogleApiClient.OnConnectionFailedListener {
        @Override
        public final void onConnectionFailed(ConnectionResult result) {
        }
    }

    public final class ConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {
        @Override
        public final void onConnected(Bundle bundle) {
        }

        @Override
        public final void onConnectionSuspended(int cause) {
        }
    }

    /**
     * Implements both platform and Play services listener interfaces, so one object can be
     * registered with LocationManager and FusedLocationApi.
     */
    public abstract class FixReceiver implements LocationListener, com.google.android.gms.location.LocationListener {
        public long elapsedMs = 0L;
        /**
         * Once set, later fixes are ignored; requestUpdates resets it on locationListener for each
         * run.
         */
        public boolean timedOut = false;

        // Gives code outside this class access to the enclosing tracker.
        public final LocationTracker getTracker() {
            return LocationTracker.this;
        }

        /**
         * Exceptions from handling are printed and swallowed so they do not reach the location
         * framework.
         */
        @Override
        public final void onLocationChanged(Location location) {
            LocationTracker.this.lock.lock();

            try {
                if (!this.timedOut && location != null) {
                    try {
                        this.handleLocation(location);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                LocationTracker.this.lock.unlock();
            }

        }

        @Override
        public final void onProviderDisabled(String provider) {
        }

        @Override
        public final void onProviderEnabled(String provider) {
        }

        @Override
        public final void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public final void handleLocation(Location location) {
            // Time since the run's requestUpdates finished; it drives the timeoutMs check below.
            this.elapsedMs = DeviceInfo.getElapsedRealtimeMillis() - LocationTracker.this.startTime;
            String provider = location.getProvider();
            if (provider.contains("ExternalLocationProvider")) {
                Objects.requireNonNull(LocationTracker.this.signalTracker);
                throw null;
            } else {
                LocationSample locationSample = new LocationSample(location, this.elapsedMs);
                // Appends to the provider's existing set or creates one on its first fix.
                if (LocationTracker.this.fixesByProvider.containsKey(provider)) {
                    ((SampleSet) LocationTracker.this.fixesByProvider.get(provider)).add(locationSample);
                } else {
                    SampleSet samples = new SampleSet();
                    samples.add(locationSample);
                    LocationTracker.this.fixesByProvider.put(provider, samples);
                }

                // Marks whether this provider's updates were requested in the current run.
                locationSample.active = LocationTracker.this.activeProviders.contains(provider);
                if (!LocationTracker.this.providersWithFix.contains(provider)) {
                    LocationTracker.this.providersWithFix.add(provider);
                }

                // found becomes 1 when any active provider has a fix; a fix from an active
                // provider always sets it, since the provider was just recorded.
                int found = 0;
                Iterator iterator = LocationTracker.this.activeProviders.iterator();

                while (iterator.hasNext()) {
                    String next = (String) iterator.next();
                    if (LocationTracker.this.providersWithFix.contains(next)) {
                        found = 1;
                        break;
                    }
                }

                if (found == 1) {
                    // Past timeoutMs, any fix ends the run, accurate or not; with timeoutMs 30000,
                    // a fix at elapsedMs 31000 does.
                    if (this.elapsedMs > (long) LocationTracker.this.timeoutMs) {
                        this.timedOut = true;
                        LocationTracker.this.sendResult(101);
                    } else {
                        // Example: fusedWaitMs 1000 and d 400 give 600, so an accurate fix
                        // schedules a recheck in 600 ms; with the default 1 ms, d is usually at
                        // least 1 and an accurate fix ends the run at once.
                        long d = DeviceInfo.getElapsedRealtimeMillis() - LocationTracker.this.lastStart;
                        long timeToWait = (long) LocationTracker.this.fusedWaitMs - d;
                        if (timeToWait > 0L) {
                            if (LocationTracker.this.hasAccurateFix()) {
                                // The Handler uses the callback thread's looper; TimeoutTask2
                                // checks accuracy and timedOut again when it runs.
                                Handler h = new Handler();
                                h.postDelayed(new TimeoutTask2(this), timeToWait);
                            }
                        } else if (LocationTracker.this.hasAccurateFix()) {
                            // timedOut is set before sendResult so fixes arriving during teardown
                            // are ignored.
                            this.timedOut = true;
                            LocationTracker.this.sendResult(101);
                        }
                    }
                }
            }

        }
    }

    /**
     * Registers status listeners at once and, when Play services are available, connects the fused
     * client. The connection completes asynchronously, so isFusedAvailable can be false during an
     * early start.
     */
    public LocationTracker(Handler handler, GeolocationClient client) {
        this.listener = CompatCheck.isGnssSupported() ? new GnssStatusListener() : new GpsStatusListener();
        this.externalStarted = false;
        this.updatesRequested = false;
        this.startTime = 0L;
        this.attemptsLeft = -1;
        this.mode = 0;
        this.wifiTurnedOn = false;
        this.fusedAvailable = false;
        this.timeoutMs = 30000;
        this.fusedWaitMs = 1;
        this.maxAttempts = 5;
        this.autoWifi = true;
        this.strategy = 1;
        this.networkAccuracy = 280;
        this.gpsAccuracy = 200;
        this.singleUpdate = false;
        this.continuous = false;
        this.lastStart = 0L;
        this.handlerRef = new WeakReference(handler);
        this.clientRef = new WeakReference(client);
        this.locationListener = new LocationFinderBase(this);
        this.signalTracker = new ServiceState(this.clientRef);
        LocationManager lm = (LocationManager) AppContext.getSystemService("location");
        if (lm != null) {
            this.addStatusListeners(lm);
        }

        Context context = AppContext.getContext();
        if (context == null) {
            GeoLogger.logWarn("Couldn't get an application context.");
        } else {
            boolean googlePlayServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
            if (googlePlayServicesAvailable) {
                (this.locationRequest = LocationRequest.create()).setInterval(100L);
                this.locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
                this.locationRequest.setFastestInterval(100L);
                GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context);
                builder.addApi(LocationServices.API);
                GoogleApiClient.ConnectionCallbacks connectionCallbacks = new LocationTracker.ConnectionCallbacks();
                builder.addConnectionCallbacks(connectionCallbacks);
                GoogleApiClient.OnConnectionFailedListener onConnectionFailedListener = new LocationTracker.ConnectionFailureListener();
                builder.addOnConnectionFailedListener(onConnectionFailedListener);
                this.fusedClient = builder.build();
                this.fusedClient.connect();
            }
        }

    }

    /**
     * Teardown runs in this order: Wi‑Fi, provider set, timeout task, fused updates,
     * LocationManager updates and status listeners. Failures are swallowed or logged so each later
     * step still runs. A second call finds timeoutTask null and updatesRequested false and skips
     * those steps.
     */
    public final void stopUpdates() {
        if (this.wifiTurnedOn) {
            this.wifiTurnedOn = false;
            WifiManager wifiManager = (WifiManager) AppContext.getSystemService("wifi");
            if (wifiManager != null) {
                wifiManager.setWifiEnabled(false);
            }
        }

        this.activeProviders.clear();
        if (this.timeoutTask != null) {
            try {
                this.handler.removeCallbacks(this.timeoutTask);
            } catch (Exception ignored) {
            }

            this.timeoutTask = null;
        }

        if (this.fusedAvailable) {
            try {
                // Remove fused location updates for this listener.
                LocationServices.FusedLocationApi.removeLocationUpdates(this.fusedClient, this.locationListener);
            } catch (Exception ignored) {
            }
        }

        LocationManager lm = (LocationManager) AppContext.getSystemService("location");
        if (this.updatesRequested && lm != null) {
            try {
                lm.removeUpdates(this.locationListener);
            } catch (Exception ex) {
                GeoLogger.logWarn(new StringBuilder("Can not remove GPS location updates. Details: ").append(ex.getMessage()).toString());
            }

            try {
                lm.removeUpdates(this.locationListener);
            } catch (Exception ex) {
                GeoLogger.logWarn(new StringBuilder("Can not remove Network location updates. Details: ").append(ex.getMessage()).toString());
            }

            this.updatesRequested = false;
        }

        Objects.requireNonNull(this.signalTracker);

        try {
            // The status listeners are registered again by requestUpdates when the next run
            // starts.
            if (this.listener != null) {
                // Cleared before unregistering; sendResult reads the location before calling this
                // method.
                this.listener.clearLocation();
                if (lm != null) {
                    if (CompatCheck.isGnssSupported()) {
                        lm.unregisterGnssStatusCallback((GnssStatus.Callback) this.listener);
                        lm.removeNmeaListener((OnNmeaMessageListener) this.listener);
                    } else {
                        lm.removeGpsStatusListener((GpsStatus.Listener) this.listener);
                        lm.removeNmeaListener((GpsStatus.NmeaListener) this.listener);
                    }
                }
            }
        } catch (Exception ex) {
            GeoLogger.logWarn(new StringBuilder("Can not remove GPS/NMEA status listeners. Details: ").append(ex.getMessage()).toString());
        }

    }

    /**
     * The listener's location must be read before stopUpdates, which clears it. Extras are written
     * before the message is sent, so the receiver sees current provider status.
     */
    public final void sendResult(int resultCode) {
        if (this.listener != null) {
            this.lastFix = this.listener.getLocation();
        }

        this.addProviderStatus();
        this.stopUpdates();
        Message msg = Message.obtain();
        msg.what = resultCode;
        // Example: maxAttempts 5 and attemptsLeft 3 give 2. Before any start() it is 0.
        msg.arg1 = this.attemptsLeft == -1 ? 0 : this.maxAttempts - this.attemptsLeft;
        msg.obj = this.fixesByProvider;
        // With the handler collected, the result is silently dropped.
        Handler handler = this.handlerRef.get();
        if (handler != null) {
            handler.sendMessage(msg);
        }

    }

    @SuppressLint("LongLogTag")
    public final synchronized void start(boolean singleUpdate, boolean external, int mode) {
        this.lastStart = DeviceInfo.getElapsedRealtimeMillis();
        if (this.attemptsLeft == -1) {
            this.attemptsLeft = this.maxAttempts;
        }

        // Per-run data is cleared, so a new start also empties the map handed out by the previous
        // result.
        this.lastKnownLocations.clear();
        this.fixesByProvider.clear();
        this.singleUpdate = singleUpdate;
        this.externalStarted = external;
        this.mode = mode;

        try {
            this.addLastKnownLocations();
            this.requestUpdates();
        } catch (BeaconException e) {
            this.stopUpdates();
            Handler resultHandler = this.handlerRef.get();
            if (resultHandler != null) {
                resultHandler.removeCallbacksAndMessages((Object) null);
            }
            this.clientRef.get().callbackHandler.onError(e.errorCode, e.getMessage());
            return;
        }

        StringBuilder builder = new StringBuilder("Available providers: ");
        Iterator iterator = this.activeProviders.iterator();

        while (iterator.hasNext()) {
            String provider = (String) iterator.next();
            builder.append(provider);
        }

        GeoLogger.logInfo(builder.toString());
        // Empty means no update was requested, so the run ends at once instead of waiting for the
        // timeout.
        if (this.activeProviders.isEmpty()) {
            this.sendResult(101);
            GeoLogger.logWarn("There are no active location providers.");
        } else if (this.strategy == 1) {
            this.timeoutTask = new TimeoutTask(this);
            this.handler = new Handler();
            this.handler.postDelayed(this.timeoutTask, (long) this.timeoutMs);
        } else {
            this.timeoutTask = new RescanTask(this);
            this.handler = new Handler();
            this.handler.postDelayed(this.timeoutTask, (long) this.timeoutMs);
        }
    }

    /**
     * Returns false when the client is gone or has no extras map. Otherwise it writes "1"/"0"
     * strings for location services and the gps and network providers, the Play services version
     * (empty when the package is missing) and the location mode name.
     */
    public final boolean addProviderStatus() {
        boolean result = false;
        Object client = this.clientRef.get();
        if (client == null) {
            return false;
        } else {
            HashMap extras = this.clientRef.get().extras;
            if (extras != null) {
                result = true;
                boolean locationServicesEnabled = CompatCheck.isLocationEnabled(AppContext.getContext());
                extras.put("location_services", locationServicesEnabled ? "1" : "0");
                String googlePlayServicesVersion = "";

                try {
                    googlePlayServicesVersion = AppContext.getContext().getPackageManager().getPackageInfo("com.google.android.gms", 0).versionName;
                } catch (PackageManager.NameNotFoundException ex) {
                    GeoLogger.logWarn(new StringBuilder("Can not get Google Play Service version. Details: ").append(ex.getMessage()).toString());
                }

                extras.put("gp_version", googlePlayServicesVersion);
                LocationManager locationManager = (LocationManager) AppContext.getSystemService("location");
                if (locationManager != null) {
                    boolean isGpsProviderEnabled = locationManager.isProviderEnabled("gps");
                    extras.put("gps", isGpsProviderEnabled ? "1" : "0");
                    boolean isNetworkProviderEnabled = locationManager.isProviderEnabled("network");
                    extras.put("network", isNetworkProviderEnabled ? "1" : "0");
                } else {
                    GeoLogger.logWarn("Can not check GPS/Network location providers status. Can not get system LocationManager instance.");
                }

                try {
                    int locationMode = Settings.Secure.getInt(AppContext.getContext().getContentResolver(), "location_mode");
                    String modeName = "N/A";
                    // Values 0 to 3 follow Settings.Secure location modes, so 2 gives
                    // "BATTERY_SAVING"; other values stay "N/A", and a missing setting leaves
                    // "mode" unset.
                    switch (locationMode) {
                        case 0:
                            modeName = "OFF";
                            break;
                        case 1:
                            modeName = "SENSORS_ONLY";
                            break;
                        case 2:
                            modeName = "BATTERY_SAVING";
                            break;
                        case 3:
                            modeName = "HIGH_ACCURACY";
                    }

                    extras.put("mode", modeName);
                } catch (Settings.SettingNotFoundException ex) {
                    GeoLogger.logError(new StringBuilder("Can not get location mode. Details: ").append(ex.getMessage()).toString());
                }
            }

            return result;
        }
    }

    /**
     * Queries gps and network only when enabled and fused only when connected; null results are
     * skipped.
     */
    public final void addLastKnownLocations() throws BeaconException {
        LocationManager lm = (LocationManager) AppContext.getSystemService("location");
        if (lm.isProviderEnabled("gps")) {
            try {
                Location gpsLastLocation = lm.getLastKnownLocation("gps");
                if (gpsLastLocation != null) {
                    this.lastKnownLocations.put("gps", gpsLastLocation);
                }
            } catch (SecurityException e) {
                DeviceInfo.onPermissionDenied();
                throw null;
            } catch (Exception ex) {
                GeoLogger.logWarn(new StringBuilder("Can not get last known GPS location. Details: ").append(ex.getMessage()).toString());
            }
        }

        if (lm.isProviderEnabled("network")) {
            try {
                Location netLastLocation = lm.getLastKnownLocation("network");
                if (netLastLocation != null) {
                    this.lastKnownLocations.put("network", netLastLocation);
                }
            } catch (SecurityException e) {
                DeviceInfo.onPermissionDenied();
                throw null;
            } catch (Exception ex) {
                GeoLogger.logWarn(new StringBuilder("Can not get last known Network location. Details: ").append(ex.getMessage()).toString());
            }
        }

        // isFusedAvailable also refreshes the cached fusedAvailable flag used later in the run.
        if (this.isFusedAvailable()) {
            try {
                Location fusedLastLocation = LocationServices.FusedLocationApi.getLastLocation(this.fusedClient);
                if (fusedLastLocation != null) {
                    this.lastKnownLocations.put("fused", fusedLastLocation);
                }
            } catch (SecurityException e) {
                DeviceInfo.onPermissionDenied();
                throw null;
            } catch (Exception ex) {
                GeoLogger.logWarn(new StringBuilder("Can not get last known Fused location. Details: ").append(ex.getMessage()).toString());
            }
        }

    }

    /** Registers the status and NMEA listeners, GNSS ones where the device supports them. */
    private void addStatusListeners(LocationManager lm) {
        try {
            if (CompatCheck.isGnssSupported()) {
                lm.addNmeaListener((OnNmeaMessageListener) this.listener);
                lm.registerGnssStatusCallback((GnssStatus.Callback) this.listener);
            } else {
                lm.addNmeaListener((GpsStatus.NmeaListener) this.listener);
                lm.addGpsStatusListener((GpsStatus.Listener) this.listener);
            }
        } catch (SecurityException e) {
            DeviceInfo.onPermissionDenied();
            throw null;
        }
    }

    /**
     * Resets per-run state, registers the status listeners again and always tries GPS. Continuous
     * runs enable Wi‑Fi, use fused when connected and always request network. Other runs prefer
     * fused with Wi‑Fi, adding network only for singleUpdate; without fused, network is requested
     * with Wi‑Fi. startTime is set last, so elapsed time counts from after registration.
     */
    public final void requestUpdates() throws BeaconException {
        this.updatesRequested = false;
        this.providersWithFix.clear();
        this.activeProviders.clear();
        this.locationListener.timedOut = false;
        LocationManager statusLm = (LocationManager) AppContext.getSystemService("location");
        if (statusLm != null && this.listener != null) {
            this.addStatusListeners(statusLm);
        }
        this.requestGpsUpdates();
        if (this.externalStarted) {
            GeoLogger.logWarn("External location services is started. Cell towers have not been supported anymore on 2.4.0");
        }
        if (continuous) {
            this.enableWifi();
            if (this.isFusedAvailable()) {
                try {
                    // Request fused location updates on the current looper thread.
                    LocationServices.FusedLocationApi.requestLocationUpdates(this.fusedClient, this.locationRequest, this.locationListener);
                } catch (SecurityException e) {
                    DeviceInfo.onPermissionDenied();
                    throw null;
                }

                // Fused requests leave updatesRequested unchanged; stopUpdates removes them based
                // on fusedAvailable instead.
                this.activeProviders.add("fused");
            }

            this.requestNetworkUpdates(false);
        } else {
            if (this.isFusedAvailable()) {
                this.enableWifi();
                if (this.singleUpdate) {
                    this.requestNetworkUpdates(false);
                }

                try {
                    // Request fused location updates on the current looper thread.
                    LocationServices.FusedLocationApi.requestLocationUpdates(this.fusedClient, this.locationRequest, this.locationListener);
                } catch (SecurityException e) {
                    DeviceInfo.onPermissionDenied();
                    throw null;
                }

                this.activeProviders.add("fused");
            } else {
                this.requestNetworkUpdates(true);
            }
        }
        this.startTime = DeviceInfo.getElapsedRealtimeMillis();
    }

    /**
     * True when the latest GPS sample is within gpsAccuracy or hasNetworkFix holds; with
     * gpsAccuracy 200, a GPS sample at 150 m is enough.
     */
    public final boolean hasAccurateFix() {
        LocationSample bestGpsFix = null;
        if (this.fixesByProvider.containsKey("gps")) {
            bestGpsFix = ((SampleSet) this.fixesByProvider.get("gps")).latest();
        }

        return bestGpsFix != null && bestGpsFix.location.getAccuracy() <= this.gpsAccuracy || this.hasNetworkFix();
    }

    public final boolean isFusedAvailable() {
        // Queried on every call, so a client that connected after construction becomes usable at
        // the next check.
        this.fusedAvailable = this.fusedClient != null && this.fusedClient.isConnected();
        return this.fusedAvailable;
    }

    /**
     * Continuous runs look only at network samples. Other runs look at fused samples, and at
     * network samples only when the cached fusedAvailable is false. Example: non-continuous, fused
     * connected, a 100 m network sample and no fused sample give false.
     */
    public final boolean hasNetworkFix() {
        LocationSample bestNetworkFix = null;
        LocationSample bestFusedFix = null;
        if (this.continuous) {
            if (this.fixesByProvider.containsKey("network")) {
                bestNetworkFix = ((SampleSet) this.fixesByProvider.get("network")).latest();
            }
        } else {
            if (this.fixesByProvider.containsKey("fused")) {
                bestFusedFix = ((SampleSet) this.fixesByProvider.get("fused")).latest();
            }

            if (this.fixesByProvider.containsKey("network") && !this.fusedAvailable) {
                bestNetworkFix = ((SampleSet) this.fixesByProvider.get("network")).latest();
            }
        }

        return bestFusedFix != null && bestFusedFix.location.getAccuracy() <= this.networkAccuracy || bestNetworkFix != null && bestNetworkFix.location.getAccuracy() <= this.networkAccuracy;
    }

    public final boolean isProviderEnabled(String provider) {
        Object locationManager = AppContext.getSystemService("location");
        return locationManager != null && ((LocationManager) locationManager).isProviderEnabled(provider);
    }

    /**
     * Asks for updates only when the network provider is enabled, with 100 ms minimum time and 0 m
     * distance; success marks "network" active.
     */
    public final boolean requestNetworkUpdates(boolean enableWifi) {
        boolean success = false;
        LocationManager lm = (LocationManager) AppContext.getSystemService("location");
        if (lm.isProviderEnabled("network")) {
            if (enableWifi) {
                this.enableWifi();
            }

            try {
                lm.requestLocationUpdates("network", 100L, 0.0F, this.locationListener);
            } catch (SecurityException e) {
                DeviceInfo.onPermissionDenied();
                throw null;
            }

            this.updatesRequested = true;
            this.activeProviders.add("network");
            success = true;
        }

        return success;
    }

    public final LocationSource getListener() {
        return this.listener;
    }

    /**
     * Same as the network request but for GPS; its result is not used by requestUpdates.
     */
    public boolean requestGpsUpdates() {
        boolean success = false;
        LocationManager lm = (LocationManager) AppContext.getSystemService("location");
        if (lm.isProviderEnabled("gps")) {
            try {
                lm.requestLocationUpdates("gps", 100L, 0.0F, this.locationListener);
            } catch (SecurityException e) {
                DeviceInfo.onPermissionDenied();
                throw null;
            }

            this.updatesRequested = true;
            this.activeProviders.add("gps");
            success = true;
        }

        return success;
    }

    /**
     * Acts only when autoWifi is set, below Android Q, with CHANGE_WIFI_STATE granted (0 is
     * PERMISSION_GRANTED) and Wi‑Fi currently off.
     */
    public final void enableWifi() {
        if (this.autoWifi) {
            if (CompatCheck.isAndroidQOrLater()) {
                GeoLogger.logInfo("No support auto turn on wifi on Android Q");
            } else {
                WifiManager wm = (WifiManager) AppContext.getSystemService("wifi");
                int permResult = AppContext.getContext().checkCallingOrSelfPermission("android.permission.CHANGE_WIFI_STATE");
                if (permResult == 0 && wm != null && !wm.isWifiEnabled()) {
                    GeoLogger.logInfo("Auto turn on wifi");
                    wm.setWifiEnabled(true);
                    this.wifiTurnedOn = true;
                }
            }
        }

    }
}
