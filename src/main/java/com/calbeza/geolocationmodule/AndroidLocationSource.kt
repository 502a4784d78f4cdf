package com.calbeza.geolocationmodule

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup
import com.calbeza.sportsbook.IntentHandler
import java.util.Timer
import java.util.TimerTask

/**
 * Uses the android location services to locate the user
 *
 * Due to the compromise between battery drain and accuracy, a new request to obtain location is performed according to
 * the frequency regulated by TIMEOUT_MS and MIN_DISTANCE_M.
 */
class AndroidLocationSource(context: Context,  delegate : LocationDelegate): AbstractLocationProvider(context, delegate), LocationListener, IntentHandler {

    //region static vars

    companion object {
        /**
         * Used both as the fix deadline and as the repeat update interval, 10 seconds.
         */
        private const val TIMEOUT_MS: Long = 10000
        /**
         * Zero distance means updates are driven by time alone, not movement.
         */
        private const val MIN_DISTANCE_M: Float = 0f
    }

    //endregion

    //region members

    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
    private val cancellationSignal = CancellationSignal()

    private var requesting = false
    private var fixAcquired = false
    private val providers = arrayListOf<String>()
    private var timerTask: TimerTask? = null
    private val timer = Timer(true)

    // endregion

    // region LocationListener callbacks

    @SuppressLint("MissingPermission")
    private fun requestLocation(provider : String){
        // Cancels any pending deadline so only one timer task is live at a time.
        if (requesting){
            requesting = false
            timerTask?.cancel()
        }
        requesting = true
        //setting a deadline for the fix process
        timer.schedule(object : TimerTask(){
            // Runs on the Timer's own thread, 10 seconds after the request; the handling is posted to the main thread.
            override fun run() {
                Handler(Looper.getMainLooper()).post {
                    // If no fix arrived in time, drop this provider and retry the next one, or report failure
                    // when none remain.
                    if (!fixAcquired && timerTask === this){
                        providers.remove(provider)
                        if (providers.isNotEmpty()){
                            requestLocation(providers.first())
                        } else {
                            InfoReporter.log(LogGroup.GEOLOCATION_ENTRY, "Android Location Provider failed to locate")
                            delegate.onLocationUnavailable()
                        }
                    }
                }
            }
        }.apply { timerTask = this }, TIMEOUT_MS)

        // getCurrentLocation is only available from API 30; older versions rely on
        // onLocationChanged to cancel the deadline.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            locationManager?.getCurrentLocation(provider, cancellationSignal, context.mainExecutor) { location ->
                timerTask?.cancel()
                requesting = false
                // A null result means no fix; the same retry or failure path as the deadline
                // applies.
                if (location != null) {
                    fixAcquired = true
                    handleLocation(location)
                    //requesting repeat updates
                    locationManager?.requestLocationUpdates(provider, TIMEOUT_MS, MIN_DISTANCE_M, this)
                } else {
                    providers.remove(provider)
                    if (providers.isNotEmpty()){
                        requestLocation(providers.first())
                    } else {
                        delegate.onLocationUnavailable()
                    }
                }
            }
        } else {
            locationManager?.requestLocationUpdates(provider, TIMEOUT_MS, MIN_DISTANCE_M, this)
        }
    }

    override fun start() {
        //making sure that android location services are enabled.
        if (locationManager == null) {
            delegate.onLocationUnavailable()
        } else {
            // Only providers that are currently enabled are returned here.
            providers.addAll(locationManager.getProviders(true))
            if (providers.isNotEmpty()){
                fixAcquired = false
                requestLocation(providers.first())
            } else {
                delegate.onLocationUnavailable()
            }
        }
    }

    override fun onLocationChanged(location: Location) {
        timerTask?.cancel()
        requesting = false
        fixAcquired = true
        handleLocation(location)
    }

    override fun onProviderEnabled(provider: String) {}

    /**
     * Clears fixAcquired so the next request's deadline can retry or report failure again.
     */
    override fun onProviderDisabled(provider: String) {
        InfoReporter.log(LogGroup.GEOLOCATION_ENTRY, "Android location provider ($provider) disabled")
        requesting = false
        timerTask?.cancel()
        fixAcquired = false
        delegate.onLocationUnavailable()
    }

    // endregion
}
