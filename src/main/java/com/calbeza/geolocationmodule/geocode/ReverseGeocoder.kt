/*
 * Resolves a Location to a country code and reports one outcome to a LocationListener2. It tries a
 * match from GeolocationModuleLocale first, then the first address from the platform Geocoder,
 * else reports unavailable.
 */
package com.calbeza.geolocationmodule.geocode

import android.content.Context
import android.location.Geocoder
import android.location.Location
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.geolocationmodule.LocationListener2
import com.calbeza.geolocationmodule.LocationResult
import com.calbeza.sportsbook.locale.geolocationmodule.GeolocationModuleLocale
import java.io.IOException

class ReverseGeocoder(
        private val context: Context,
        private val delegate: LocationListener2
) {

    fun reverseGeocode(location: Location) {

        // A locale match is reported and the platform geocoder is skipped, so the
        // delegate gets one callback.
        GeolocationModuleLocale.lookupLocation(location.latitude.toFloat(), location.longitude.toFloat(), context)?.let {
            delegate.onLocationResult(it)
            return
        }

        try {
            // The call is synchronous and blocks the caller's thread; a maxResults of 1 asks for
            // at most one address.
            val addresses = Geocoder(context).getFromLocation(location.latitude, location.longitude, 1)
            if (addresses != null && addresses.isNotEmpty()) {
                // Only the country code is passed on, so stateCode stays null for this path.
                delegate.onLocationResult(LocationResult(addresses[0].countryCode))
            } else {
                ErrorReporter.trace("No addresses found for lat ${location.latitude}, long ${location.longitude}")
                delegate.onLocationUnavailable()
            }
        } catch (e: IOException) {
            ErrorReporter.trace("Failed to geocode lat ${location.latitude}, long ${location.longitude}")
            delegate.onLocationUnavailable()
        }
    }

}
