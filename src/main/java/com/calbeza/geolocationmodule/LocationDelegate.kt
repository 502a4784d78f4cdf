/*
 * Callbacks for a location outcome; only onLocationStarted has a default, which does nothing.
 */
package com.calbeza.geolocationmodule

interface LocationDelegate {
    fun onLocationStarted() {
    }
    fun onLocationFound(geolocation: LocationResult)
    fun onLocationError()
    fun onLocationUnavailable()
}
