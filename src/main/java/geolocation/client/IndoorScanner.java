/*
 * Drives a repeating indoor location cycle. startLocationProcess validates settings, then starts
 * IP lookups, a Wi-Fi scan and, when Bluetooth is on, a beacon scan; deviceDataFlag and scanPhase
 * decide which of these run. Beacon results and errors come back through onBeaconsFound and
 * onScanError, which in phase 1 may skip the superclass and replan through scheduleNextScan.
 * onResponseData reads the server's geolocate_in seconds into remainingMillis, then either ends
 * the session with stopUpdating or plans the next round, setting scanPhase, nextScanMillis and
 * stopped. While stopped is set, startRequest, updateEngineRequest and the IP lookups are skipped
 * or marked done; startDelayedScan clears it.
 */
package geolocation.client;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import app.location.GatedLocationHandler;
import app.location.LocationTracker;
import app.location.report.AppContext;
import app.location.report.DeviceInfo;
import app.location.report.GeoLogger;
import app.location.session.SessionManager;
import beacon.Beacon;

public final class IndoorScanner extends GeolocationClient {
	
	/**
	 * Counts startLocationProcess runs that passed validation, logged as AT_SCAN_TIME;
	 * stopUpdating zeroes it.
	 */
	public int scanCount;
	/**
	 * Counts startDelayedScan calls, logged as AT_SUBMIT_TIME; stopUpdating zeroes it.
	 */
	public int submitCount;
	/**
	 * Time left from the server's geolocate_in value, in milliseconds; scheduleNextScan consumes
	 * it in slices.
	 */
	public int remainingMillis;
	/**
	 * Delay planned by scheduleNextScan, floored at 0 after the scan time is subtracted.
	 */
	public int nextScanMillis;
	/**
	 * Starts at 0, where beacon results are dropped; scheduleNextScan sets 1 (rounds without
	 * Wi-Fi, empty beacon rounds replan) or 2 (full round); stopUpdating sets 2.
	 */
	public int scanPhase;
	/**
	 * Set by scheduleNextScan when submitGps is false and the previous phase was 1; cleared by
	 * startDelayedScan and stopUpdating.
	 */
	public boolean stopped;

	/**
	 * Proposal flow 
	 * @return boolean
	 */
	@Override
	public final boolean checkProposalFlow() {
		return super.checkProposalFlow();
	}
	
	@Override
	public final boolean checkStableFlow() {
		return super.checkStableFlow();
	}
	
	@Override
	public final boolean checkAlternativeFlow() {
		return super.checkAlternativeFlow();
	}
	
	/**
	 * Reset the instance to be able to scan for another location
	 */
	@Override
	public final void reset() {
		super.reset();
	}

	/**
	 * Called just before the scan starts
	 */
	@Override
	public final void beforeScan() {
		// Once this is non-zero, startLocationProcess chooses by scanPhase instead of scanMode,
		// and sendDeviceData may skip collection.
		this.deviceDataFlag += 1;
		
		GeoLogger.logInfo("AT_END_SUBMIT_SUCCESS");
	}
	
	/**
	 * The superclass gets a null context; startLocationProcess takes its Context from AppContext.
	 */
	protected IndoorScanner() {
		super(null);
	}
	
	@Override
	public final void finalize() throws Throwable {
		super.finalize();
		
		Log.d("IndoorLocatorClient", "finalize()");
		
		SessionManager.getInstance().release();
	}

	/**
	 * Returns NONE both when a round was started and when configuration is null; a missing active
	 * network gives NETWORK_CONNECTION, and a failed validateInputs returns its code before
	 * scanCount changes.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public final ErrorCode startLocationProcess() {
		Context context = AppContext.getContext();

		if (this.configuration != null) {
			// A fresh latch each round, counted down once by sendDeviceData or by the stopped path
			// below.
			this.deviceDataLatch = new CountDownLatch(1);
			
			int scanMode = this.configuration.scanMode;

			// beaconsAvailable is refreshed only when hasGps() is true, and indoorScanning needs
			// both.
			boolean startIndoor = this.configuration.hasGps();
			if (startIndoor) {
				this.beaconsAvailable = DeviceInfo.isBluetoothEnabled(context);
			}
			
			boolean indoorScanning = (startIndoor && beaconsAvailable);
			
			// Throws NullPointerException when deviceInfo is null, before the network check.
			Objects.requireNonNull(deviceInfo);
			if (((ConnectivityManager) AppContext.getSystemService("connectivity")).getActiveNetworkInfo() == null) {
				return ErrorCode.NETWORK_CONNECTION;
			}

			ErrorCode errorCode = ErrorCode.NONE;

			// A stopped client skips validation and releases the device-data latch so nothing
			// waits on it this round.
			if (stopped) {
				if (this.deviceDataLatch.getCount() > 0) {
					this.deviceDataLatch.countDown();
				}
				
			} else {
				errorCode = validateInputs();
			}
			
			if (errorCode != ErrorCode.NONE) {
				return errorCode;
			}

			this.scanCount++;

			GeoLogger.logInfo("AT_SCAN_TIME=" + this.scanCount);
			
			// The gate is refreshed every round so the location handler sees the current
			// configuration.
			GatedLocationHandler BasicScanner = (GatedLocationHandler) scanner;
			BasicScanner.gate = configuration;
			
			startRequest();

			// Per-round results are cleared before any collector starts, so results from the
			// previous round are not reused.
			this.beacons = null;
			this.scanDuration = -1;
			this.indoorScanning = false;
			this.pendingRescan = false;

			// A lookup flagged done here is skipped by its start method: the true IP one when
			// useIp is true, the cell IP one when reuseData is false.
			this.trueIpDone = configuration.useIp;
			this.cellIpDone = !configuration.reuseData;
			this.resultsReady = false;

			this.stateTracker.ipAddress = "";
			this.stateTracker.ipError = 0;
			this.stateTracker.cellIpAddress = "";
			this.stateTracker.cellError = 0;

			this.stateTracker.setLocationData(null, null, null);
			this.stateTracker.gpsFlag = null;

			this.cellSignalListener.setMaxAgeMs(this.configuration.cellRecordPeriod);

			// On the first round scanMode picks the path; later rounds use scanPhase. scanMode 0
			// and phase 1 share the path without Wi-Fi.
			if (this.deviceDataFlag == 0) {
				if (scanMode != 0) {
					startTrueIpLookup();
					startCellIpLookup();
					startWifiScan(context);
					if (indoorScanning) {
						startIndoorScan();
					}
				} else {
					// Results are marked ready before collection; if no beacon scan was started
					// and both IP flags are already set, submission starts at once with delay 0.
					this.resultsReady = true;
					this.pendingRescan = true;
					BasicScanner.addProviderStatus();

					startTrueIpLookup();
					startCellIpLookup();

					if (indoorScanning) {
						startIndoorScan();
					} else if (this.trueIpDone == true && this.cellIpDone == true) {
						this.pendingRescan = false;
						BasicScanner.stopUpdates();
						startDelayedScan(0);
					}
				}
			} else {
				if (this.scanPhase == 1) {
					
					this.resultsReady = true;
					this.pendingRescan = true;
					BasicScanner.addProviderStatus();

					startTrueIpLookup();
					startCellIpLookup();
					if (indoorScanning) {
						startIndoorScan();
					} else if (this.trueIpDone == true && this.cellIpDone == true) {
						this.pendingRescan = false;
						BasicScanner.stopUpdates();
						startDelayedScan(0);
					}
				} else if(this.scanPhase == 2) {

					startTrueIpLookup();
					startCellIpLookup();
					startWifiScan(context);
					if (indoorScanning) {
						startIndoorScan();
					}
				} else {
					
					// Reached when scanPhase is neither 1 nor 2, e.g. 0 before scheduleNextScan
					// has run; nothing starts and NONE is still returned.
					GeoLogger.logWarn("Indoor invalid case of next data");
				}
			}
		}

		return ErrorCode.NONE;
	}
	
	/**
	 * Send the current collected data to server.
	 */
	@Override
	public final void startDelayedScan(int longDelay) {
		Object timings = this.timings.remove("engine.start");
		this.timings.put("engine.start", timings);
		
		this.submitCount++;
		
		GeoLogger.logInfo("AT_SUBMIT_TIME=" + submitCount);
		GeoLogger.logInfo("AT_START_SUBMIT");

		// Clearing stopped lets startRequest, updateEngineRequest and the IP lookups run again in
		// the next round.
		this.stopped = false;

		super.startDelayedScan(longDelay);
	}
	
	/**
	 * Handles a send error
	 * 
	 * @param e
	 */
	@Override
	public final void onSendError(Exception e) {
		// Logs the SERVER_COMMUNICATION code rather than details of the exception before the
		// superclass handles it.
		GeoLogger.logInfo("AT_END_SUBMIT_FAIL_WITH_ERROR=" + ErrorCode.SERVER_COMMUNICATION.code);
		super.onSendError(e);
	}
	
	/**
	 * Called when a beacon scan starts
	 */
	@Override
	public final void onBeaconScanStart() {
	}

	/**
	 * Handles the start the engine
	 * 
	 */
	@Override
	public final void onEngineStart() {
	}
	
	/**
	 * Handles a retry on the engine
	 * 
	 * @param httpCode
	 */
	@Override
	public final void onEngineRetry(int httpCode) {
		GeoLogger.logInfo("AT_END_SUBMIT_FAIL_WITH_ERROR=" + httpCode);
		GeoLogger.logInfo("AT_RESCAN");
	}
	@Override
	public final void onRequestFailed(int httpCode) {
		GeoLogger.logInfo("AT_END_SUBMIT_FAIL_WITH_ERROR=" + httpCode);
	
	}
	@Override
	public final void updateEngineRequest() {
		// While stopped, engine request updates are not forwarded to the superclass.
		if (stopped == true) {
			return;
		}
	
		super.updateEngineRequest();
	}
	
	/**
	 * Handles a retry error on the engine
	 * 
	 * @param httpCode
	 */
	@Override
	public final void onRetryError(int httpCode) {
		GeoLogger.logInfo("AT_END_SUBMIT_FAIL_WITH_ERROR=" + httpCode);
		GeoLogger.logInfo("AT_WAIT_TO_RESUBMIT");
    }
	
	/**
	 * Handles the end the scan
	 */
	@Override
	public final void onScanFinished() {
		return;
	}
	
	@Override
	public final void clearLogs() {
		// Logs survive while stopped and are reset only when running.
		if(this.stopped == false) {
			GeoLogger.reset();
		}
	}
	
	/**
	 * Called when the GeolocationCallback flow is stopped
	 * 
	 * @param error
	 * @param state
	 */
	public final void stopUpdating(ErrorCode error, String state) {
		// Under the instance lock, every per-session counter and flag returns to its start value,
		// so with deviceDataFlag 0 the next startLocationProcess acts as a first round.
		synchronized (this) {
			GeoLogger.logInfo("AT_DID_STOP_UPDATING");
			
			try {
				// Pending messages with code 115 are removed; any exception here, such as a failed
				// cast, is ignored.
				IndoorHandler messageHandler = (IndoorHandler) this.messageHandler;
				messageHandler.removeMessages(115);
			} catch (Exception e) {
				
			}
			
			try {
				// The beacon scanner is stopped only under the same hasGps() condition that allows
				// it to start.
				if (this.configuration != null && this.configuration.hasGps() == true) {
					if (beaconScanner != null) {
						beaconScanner.stopScanning();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			this.scanCount = 0;
			this.submitCount = 0;

			this.deviceDataFlag = 0;
			this.nextScanMillis = 0;
			this.requestTag = "";

			this.beaconsAvailable = false;
			this.stopped = false;
			this.scanPhase = 2;

			GatedLocationHandler scanner = (GatedLocationHandler) this.scanner;
			scanner.stopUpdates();
			this.resultsReady = false;
			this.trueIpDone = false;
			
			if (this.locationSession != null) {
				this.locationSession.stop();
			}
		}
	}
	

	@Override
	public final void startRequest() {
		// Skipped while stopped; a failure updating the engine URLs is logged, not rethrown.
		if(stopped) {
			return;
		}
		
		try {
			this.callbackHandler.updateUrls(this.configuration.engineUrl);
		} catch(Exception e) {
			GeoLogger.logError(e.toString());
		}
	}

	@Override
	public final void sendDeviceData() {
		// apiLevel acts as a period in seconds: with apiLevel 0 or deviceDataFlag 0 the superclass
		// handles it; otherwise data is re-collected only if configReady is true or apiLevel
		// seconds have passed. Example: apiLevel 30, 12000 ms since deviceDataStart, configReady
		// false: 12000 < 30000, so the latch is released and deviceDataStart stays, letting the
		// elapsed time keep growing.
		int apiLevel = configuration.apiLevel;

		if (apiLevel == 0 || this.deviceDataFlag == 0) {
			super.sendDeviceData();
		} else {
			long now = System.currentTimeMillis();
			this.deviceDataEnd = now - this.deviceDataStart;

			if (this.configReady == false && this.deviceDataEnd < apiLevel * 1000) {
				DeviceInfo.recordTimestamp(timings,"devicedata.end");
				this.configReady = false;
				this.deviceDataLatch.countDown();
			} else {
				this.stateTracker.collectDeviceInfoAsync(messageHandler,
						deviceDataFlag);
				this.deviceDataStart = now;
			}

		}
	}

	/**
	 * Called each time a scan for ibeacons complete
	 * 
	 * @param beacons
	 */
	@Override
	public final void onBeaconsFound(Map<String, List<Beacon>> beacons) {
		this.lastScanTime = DeviceInfo.getElapsedRealtimeMillis();
		
		GeoLogger.logInfo("AT_END_SCAN_IBEACON");
	
		// Beacons come from the "beacons" key; a missing key gives null, which counts as no data.
		List<Beacon> b = (List<Beacon>) beacons.get("beacons");
		this.beacons = b;
		if(b != null && b.size() > 0) {
			GeoLogger.logInfo("AT_SCAN_RESULT_HAVE_IBEACON_DATA");
		} else {
			GeoLogger.logInfo("AT_SCAN_RESULT_NO_IBEACON_DATA");
		}
		
		// Phase 2 always reaches the superclass; phase 1 reaches it only with beacons found or
		// submitGps true, otherwise it replans; any other phase drops the result.
		if (this.scanPhase != 2) {

			if (this.scanPhase == 1) {
				if ((this.beacons == null || this.beacons.size() <= 0)
						&& !this.configuration.submitGps) {
					GeoLogger.logInfo("onScanResult()");
					this.scheduleNextScan();
					return;
				}
			} else {
				return;
			}
		}

		super.onBeaconsFound(beacons);
	}

	/**
	 * Called each time a scan for ibeacons doesn't find any ibeacons near by or
	 * an error occurs
	 * 
	 * @param error
	 */
	@Override
	public final void onScanError(ErrorCode error) {
		lastScanTime = DeviceInfo.getElapsedRealtimeMillis();
	
		GeoLogger.logInfo("AT_END_SCAN_IBEACON");
		GeoLogger.logInfo("AT_SCAN_RESULT_NO_IBEACON_DATA");
		// Same phase rule as onBeaconsFound, but an error always counts as empty, so in phase 1
		// only submitGps decides.
		if (this.scanPhase != 2) {

			if (this.scanPhase == 1) {
				if (this.configuration.submitGps == false) {
					GeoLogger.logError("onScanError(): " + error);
					scheduleNextScan();
					return;
				}
			} else {
				return;
			}
		}
		
		super.onScanError(error);
	}
	
	/**
	 * Handles the response data returned from external service on success
	 * 
	 * @param response
	 */
	@Override
	public final void onResponseData(HashMap<String, String> response) {
		// geolocate_in is in seconds, e.g. "45" gives 45000; if the key is missing or not a
		// number, remainingMillis keeps its previous value.
		try {
			this.remainingMillis = Integer.parseInt(response.get("geolocate_in").trim()) * 1000;
		} catch (Exception e) {
			
		}

		// Zero or negative time left ends the session; anything else plans the next round.
		if (this.remainingMillis <= 0) {
			this.stopUpdating(ErrorCode.NONE, "geolocate_in=0");
		} else {
			this.scheduleNextScan();
		}
	}
	
	/**
	 * Uses the configuration and the server response to plan the next scan
	 */
	public final void scheduleNextScan() {

		// Any exception here, e.g. from a null configuration, is reported to the callback handler
		// as UNEXPECTED.
		try {
			int beaconScanningInterval = this.configuration.scanInterval;
			int durationInMillis = this.configuration.indoorScanTime;
			int scanMode = this.configuration.scanMode;
			int maxBeaconScanningInterval = this.configuration.maxBeaconScanningInterval;

			// Uses scanPhase from the previous plan, before this call changes it.
			this.stopped = !this.configuration.submitGps && this.scanPhase == 1;

			// Beacon planning needs hasGps() and Bluetooth; otherwise phase 2 waits the remaining
			// time less scanInterval.
			if (this.configuration.hasGps() && this.beaconsAvailable) {
				// For scanMode other than 1, the delay is the remaining time capped by
				// maxBeaconScanningInterval, less indoorScanTime. Example: remaining 60000, cap
				// 20000, scan time 5000, submitGps false: phase 1, next 20000 - 5000 = 15000,
				// remaining 40000.
				if (scanMode != 1) {
					if (maxBeaconScanningInterval <= 0 && this.remainingMillis <= 0) {
						stopUpdating(ErrorCode.NONE,
								"geolocate_in=0,max_beacon_scanning_interval=0");
						return;
					}
					
					// With no cap the whole remaining time becomes the delay; when submitGps is
					// false it is consumed at once, so a later call without a new geolocate_in
					// stops the session.
					if (maxBeaconScanningInterval <= 0
							&& this.remainingMillis > 0) {
						this.scanPhase = 1;

						this.nextScanMillis = this.remainingMillis;

						if (!this.configuration.submitGps) {
							this.remainingMillis = 0;
						}

					} else if (maxBeaconScanningInterval > 0
							&& this.remainingMillis <= 0) {
						stopUpdating(ErrorCode.NONE,
								"geolocate_in=0,max_beacon_scanning_interval>0");
						return;
					} else {
						this.scanPhase = 1;

						this.nextScanMillis = this.remainingMillis;

						if (this.nextScanMillis >= maxBeaconScanningInterval) {
							this.nextScanMillis = maxBeaconScanningInterval;
						}

						if (!this.configuration.submitGps) {
							this.remainingMillis = this.remainingMillis
									- this.nextScanMillis;
						}
					}

					this.nextScanMillis = this.nextScanMillis
							- durationInMillis;
				} else {
					// For scanMode 1, a cap of exactly 0 or remaining time within the cap gives
					// phase 2 with all remaining time less the larger of scanInterval and scan
					// time; above the cap, phase 1 waits the cap less scan time and
					// remainingMillis drops by the cap whatever submitGps is. Example: remaining
					// 50000, cap 20000, scan time 5000: next 15000, remaining 30000.
					if (maxBeaconScanningInterval == 0) {
						this.scanPhase = 2;

						this.nextScanMillis = this.remainingMillis;

						beaconScanningInterval = beaconScanningInterval < durationInMillis ? durationInMillis
								: beaconScanningInterval;
					} else if (this.remainingMillis > maxBeaconScanningInterval) {
						this.scanPhase = 1;

						this.nextScanMillis = maxBeaconScanningInterval;

						this.remainingMillis -= maxBeaconScanningInterval;

						beaconScanningInterval = durationInMillis;

					} else {
						this.scanPhase = 2;

						this.nextScanMillis = this.remainingMillis;

						beaconScanningInterval = beaconScanningInterval < durationInMillis ? durationInMillis
								: beaconScanningInterval;
					}

					this.nextScanMillis = this.nextScanMillis
							- beaconScanningInterval;
				}
			} else {

				this.scanPhase = 2;

				this.nextScanMillis = this.remainingMillis;

				this.nextScanMillis = this.nextScanMillis
						- beaconScanningInterval;
			}

			// Negative delays become 0, e.g. remaining 3000 less a 5000 ms scan time.
			if (this.nextScanMillis < 0) {
				this.nextScanMillis = 0;
			}

			GeoLogger.logInfo("AT_CONTINUE_ON_UPDATING");
		} catch (Exception e) {
			this.callbackHandler.onError(ErrorCode.UNEXPECTED, ErrorCode.UNEXPECTED.message);
		}

	}
	
	/**
	 * Start the indoor scan using the beacon scanner
	 * @return
	 */
	public final boolean startIndoorScan() {
		// Returns false without scanning when indoorScanTime is 0 or less; otherwise sets
		// indoorScanning, records indoorStart and scans for that duration with the configured UUID
		// filter.
		int durationInMillis = this.configuration.indoorScanTime;

		if (durationInMillis > 0) {
			GeoLogger.logInfoFormatted(
							"Indoor Beacon Scanning Time: {0}, Scanning Interval: {1}",
							durationInMillis,
							this.configuration.scanInterval);
			this.indoorScanning = true;
			
			beaconScanner.setUuidFilter(this.configuration.beaconUuid);
			
			GeoLogger.logInfo("AT_START_SCAN_IBEACON");
			
			indoorStart = DeviceInfo.getElapsedRealtimeMillis();
			
			boolean cellPrimary = this.configuration.cellPrimary;
			synchronized (beaconScanner) {
				beaconScanner.startScanning(durationInMillis, true, cellPrimary);
			}
			
			return true;
		}
		return false;
	}
	
	/**
	 * Start the device wifi scanning
	 * @param context to use to get the wifi service
	 */
	public final void startWifiScan(Context context){	
			GeoLogger.logInfo("AT_START_SCAN_WIFI");
		
			// Wi-Fi scanning needs scanMode non-zero, hasMinWifi() and a context; the location
			// handler below starts in every case.
			if(this.configuration.scanMode != 0 && this.configuration.hasMinWifi() && context != null) {

				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
	
				// A new receiver per scan, also kept weakly in receivers; it unregisters itself
				// when the first result arrives.
				WifiScanReceiver wifiScanReceiver = new WifiScanReceiver(this);
				context.registerReceiver(wifiScanReceiver, intentFilter);
				this.receivers.add(new WeakReference(wifiScanReceiver));
				
				// The Wi-Fi duration reads -1 until WifiScanReceiver stores the measured one.
				this.stateTracker.setLastTimestamp(-1L);
				this.wifiScanStart = DeviceInfo.getElapsedRealtimeMillis();
				DeviceInfo.recordTimestamp(timings,"wifiaps.start");
				
				boolean success = DeviceInfo.startWifiScan();
	
				// If the scan cannot start the receiver is removed at once; errors while
				// unregistering are ignored.
				if (!success) {
					GeoLogger.logInfo("Can't scan wifi!");
					
					try {
						context.unregisterReceiver(wifiScanReceiver);
					} catch (Exception e) {
						
					}
				}
			}
			
			DeviceInfo.recordTimestamp(timings,"geolocation.start");
			
			// Reads the gate assigned in startLocationProcess, so this must run after that
			// assignment.
			GatedLocationHandler handler = (GatedLocationHandler) scanner;
			LocationSettings handlerConfiguration = handler.gate;
			handler.start(handlerConfiguration.useNetwork, !handlerConfiguration.submitWifi, handlerConfiguration.toleranceMeters);
	}

	/**
	 * IP lookup
	 */
	public final boolean startTrueIpLookup() {		
		// Returns true when the lookup was due this round, even if it was only marked done because
		// the client is stopped; false when already done.
		if (trueIpDone == false) {
			if (stopped == false) {
				trueIpResolver.host = configuration.engineIpUrl;
				trueIpResolver.timeout = configuration.timeout;
				DeviceInfo.recordTimestamp(timings,"trueip.start");
				trueIpResolver.resolve((IndoorHandler) messageHandler, configuration.retransmissionAttempts);
				
			} else {
				trueIpDone = true;
			}
			
			return true;
		}
		return false;
	}
	
	/**
	 * IP lookup
	 */
	public final boolean startCellIpLookup() {
		// Without a resolver the result is recorded as empty with error 204 and marked done; while
		// stopped it is only marked done; only a started lookup leaves cellIpDone false.
		if (cellIpDone == false) {
			if (cellIpResolver == null) {
				this.stateTracker.cellIpAddress = "";
				this.stateTracker.cellError = 204;
			} else {
				if (stopped == false) {
					cellIpResolver.host = configuration.engineIpUrl;
					cellIpResolver.timeout = configuration.timeout;
					DeviceInfo.recordTimestamp(timings,"cellip.start");
					cellIpResolver.resolve((IndoorHandler) messageHandler,	configuration.retransmissionAttempts);
					
					return true;
				} 
			}
			
			cellIpDone = true;
			return true;
		}
		return false;
	}

	/**
	 * Message handler of the indoor scanner
	 */
	public static final class IndoorHandler extends GeolocationClient.MessageHandler {

		/**
		 * The base handler receives a null owner.
		 */
		protected IndoorHandler() {
			super(null);
		}
	}
	
	@Override
	public final synchronized void onBeforeScan() {
		// Requests a new location at once, holding this instance's lock.
		requestLocation();
	}

	@Override
	public final LocationTracker createLocationScanner() {
		 // messageHandler must be an IndoorHandler here, or the cast throws ClassCastException.
		 return new GatedLocationHandler((IndoorHandler) messageHandler, this);
	}
	
	@Override
	public final boolean isLocationRestricted() {
		
		return false;
    }

	@Override
	public final GeolocationClient.MessageHandler getEngineClient() {
		return (IndoorHandler) messageHandler;
	}

	@Override
	public final LocationTracker getScanner() {
		return (GatedLocationHandler) scanner;
	}
}
