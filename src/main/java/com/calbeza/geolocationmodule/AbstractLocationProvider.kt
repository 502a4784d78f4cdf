/*
 * Turns device fixes into a LocationResult for the delegate: handleLocation stores the fix and
 * geocodes it offline with this provider as listener. A result clears the stored fix and goes to
 * the delegate, while unavailability retries the stored fix with the reverse geocoder.
 */
package com.calbeza.geolocationmodule

import android.content.Context
import android.location.Location
import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup
import com.calbeza.geolocationmodule.geocode.OfflineGeocoder
import com.calbeza.geolocationmodule.geocode.ReverseGeocoder

abstract class AbstractLocationProvider(
        val context: Context,
        val delegate: LocationDelegate
) : LocationListener2 {

    private var lastLocation: Location? = null

    abstract fun start()

    final override fun onLocationResult(locationResult: LocationResult) {
        lastLocation = null
        delegate.onLocationFound(locationResult)
    }

    final override fun onLocationUnavailable() {
        // Forwards straight to the delegate, not to this provider, so a reverse geocoder failure
        // ends the chain without another fallback.
        val listener = object : LocationListener2 {
            override fun onLocationResult(locationResult: LocationResult) {
                delegate.onLocationFound(locationResult)
            }

            override fun onLocationUnavailable() {
                delegate.onLocationUnavailable()
            }
        }

        InfoReporter.log(LogGroup.GEOLOCATION_ENTRY, "Fall back to Google geocoder")

        val location = lastLocation
        // Null when no fix was handled yet or a result already cleared it, and the delegate then
        // gets no callback.
        if (location === null) {
            InfoReporter.log(LogGroup.GEOLOCATION_ENTRY, "No location available for Google geocoder fallback")
            return
        }

        ReverseGeocoder(context, listener).reverseGeocode(location)
    }

    fun handleLocation(location: Location) {
        lastLocation = location
        OfflineGeocoder(context, this).geocode(location)
    }
}
