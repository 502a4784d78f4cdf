/*
 * Callbacks a location source uses to deliver a result or report no location.
 */
package com.calbeza.geolocationmodule

interface LocationListener2 {
    fun onLocationResult(locationResult: LocationResult)
    fun onLocationUnavailable()
}
