/*
 * Obtains a location from the fused location provider after a location settings check, then hands
 * each fix to the base class for geocoding. start runs the settings check. On success it asks for
 * the last known location and also registers periodic updates on a background HandlerThread. A
 * failed check either asks for resolution or reports unavailable. A missing or failed last
 * location arms a timer that reports GB after TIMEOUT_MILLIS unless an update callback cancels it
 * first. onLaunchReady unregisters updates and onRouteComplete registers them again, with
 * updatesStarted keeping one registration at a time.
 */
package com.calbeza.geolocationmodule

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.HandlerThread
import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup
import com.calbeza.sportsbook.AppDelegate
import com.calbeza.sportsbook.IntentHandler
import com.calbeza.sportsbook.PermissionType
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.tasks.TaskExecutors
import java.util.Timer
import java.util.TimerTask

@SuppressLint("MissingPermission")
internal class GoogleLocationProvider(
        context: Context,
        delegate: LocationDelegate
) : AbstractLocationProvider(context, delegate), IntentHandler {
    /**
     * With TIMEOUT_MILLIS at 10_000, updates are requested every 10 seconds and no faster; the
     * same value is the GB fallback delay.
     */
    private val locationRequest = LocationRequest.create().apply {
        priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
        fastestInterval = TIMEOUT_MILLIS
        interval = TIMEOUT_MILLIS
    }

    private val settingsRequest = LocationSettingsRequest.Builder()
            .addLocationRequest(locationRequest)
            .setAlwaysShow(true)
            .build()
    private val settingsClient = LocationServices.getSettingsClient(context)

    private val fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)

    /**
     * One instance is shared by requestLocationUpdates and removeLocationUpdates, which match
     * registrations by callback identity.
     */
    private val locationCallback by lazy { LastLocationCallback(delegate) }
    private var timeoutTimer: Timer? = null
    /**
     * Checked by the timer task before it reports GB; relocate resets it to false.
     */
    private var locationReceived = false

    private var updatesStarted = false

    /**
     * Created and started on first access, which happens in startLocationUpdates; its looper then
     * serves every later registration.
     */
    private val locationThread by lazy { HandlerThread("GoogleLocationRequests").also(HandlerThread::start) }

    override fun start() {
        settingsClient.checkLocationSettings(settingsRequest)
                .addOnSuccessListener(this::onSettingsSatisfied)
                .addOnFailureListener(this::onSettingsCheckFailed)
    }

    /**
     * Clearing updatesStarted lets the next onRouteComplete register updates again; without it the
     * guard in startLocationUpdates would block re-registration.
     */
    override fun onLaunchReady() {
        super.onLaunchReady()

        fusedLocationClient.removeLocationUpdates(locationCallback)
        updatesStarted = false
    }

    override fun handleIntent(intent: Intent) {
        super.handleIntent(intent)
    }

    override fun onRouteComplete() {
        super.onRouteComplete()
        startLocationUpdates()
    }

    private fun fetchLastLocation() {
        // The success listener runs on the main thread through TaskExecutors.MAIN_THREAD; the
        // failure listener has no executor and so uses the Tasks default, also the main thread.
        fusedLocationClient.lastLocation
                .addOnSuccessListener(TaskExecutors.MAIN_THREAD, this::processLastLocation)
                .addOnFailureListener(this::onLastLocationFailure)
    }

    private fun processLastLocation(location: Location?) {
        // A null last location means no cached fix is available, so a fresh fix is awaited
        // instead.
        if (location == null) {
            InfoReporter.log(LogGroup.GEOLOCATION_ENTRY, "Last location returned null. Re-locating")
            relocate()
            return
        }

        handleLocation(location)
    }

    private fun onLastLocationFailure(it: Exception) {
        InfoReporter.log(LogGroup.GEOLOCATION_ENTRY, "Last location failed. Re-locating")

        relocate()
    }

    private fun relocate() {
        // Cancelling any earlier timer first keeps at most one GB fallback pending when relocate
        // runs more than once.
        timeoutTimer?.cancel()
        timeoutTimer = null

        locationReceived = false

        // Falls back to GB if no location update arrives before the timeout
        timeoutTimer = Timer().apply {
            // A TimerTask runs on the Timer's own thread, so the delegate receives GB off the main
            // thread.
            schedule(object : TimerTask() {
                override fun run() {
                    if (!locationReceived) {
                        InfoReporter.log(LogGroup.GEOLOCATION_ENTRY, "Geolocation timed out. Defaulting to GB")

                        delegate.onLocationFound(LocationResult("GB"))
                    }
                }
            }, TIMEOUT_MILLIS)
        }

        // If updates are already registered, as after onSettingsSatisfied, this returns at once
        // and the timer waits on that registration.
        startLocationUpdates()
    }

    private fun onSettingsSatisfied(response: LocationSettingsResponse) {
        // Both run: the cached fix may answer quickly while updates supply fresh fixes, and the
        // guard stops a second registration if relocate follows.
        fetchLastLocation()
        startLocationUpdates()
    }

    private fun onSettingsCheckFailed(exception: Exception) {
        val statusCode = (exception as ApiException).statusCode
        // RESOLUTION_REQUIRED hands the resolvable exception to AppDelegate to ask the user;
        // SETTINGS_CHANGE_UNAVAILABLE means the settings cannot be fixed, so unavailable is
        // reported; other codes produce no callback here.
        when (statusCode) {
            LocationSettingsStatusCodes.RESOLUTION_REQUIRED -> AppDelegate.resolvePermission(exception as ResolvableApiException, context, PermissionType.GEOLOCATION)
            LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                InfoReporter.log(LogGroup.GEOLOCATION_ENTRY, "Unsupported location settings")
                delegate.onLocationUnavailable()
            }
        }
    }

    /**
     * The flag stops duplicate registrations. Every real start reuses one HandlerThread, whose
     * looper delivers the callbacks.
     */
    private fun startLocationUpdates() {
        if (updatesStarted) {
            return
        }

        updatesStarted = true

        // Callbacks run on locationThread's looper, not the main thread, so handleLocation and the
        // geocoding it starts run there too.
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, locationThread.looper)
        // Asks the provider to deliver any batched locations now rather than waiting for the next
        // interval.
        fusedLocationClient.flushLocations()
    }

    /**
     * Any result cancels the pending GB fallback. A result without a location goes straight to the delegate,
     * skipping the reverse geocoder fallback.
     */
    private inner class LastLocationCallback(private val delegate: LocationDelegate) : LocationCallback() {
        override fun onLocationResult(result: com.google.android.gms.location.LocationResult) {
            timeoutTimer?.let {
                it.cancel()
                timeoutTimer = null
            }

            // The newest fix in the batch; older fixes in the same result are ignored.
            val location = result.lastLocation
            if (location != null) {
                handleLocation(location)
            } else {
                InfoReporter.log(LogGroup.GEOLOCATION_ENTRY, "Failed to get location. Defaulting to .com")

                delegate.onLocationUnavailable()
            }
        }
    }

    companion object {
        private const val TIMEOUT_MILLIS = 10_000L
    }
}
