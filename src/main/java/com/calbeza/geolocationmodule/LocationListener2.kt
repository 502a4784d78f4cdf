package com.calbeza.geolocationmodule

/**
 * Receives results from a location source, or notice that none is available.
 */
internal interface LocationListener2 {
    fun onLocationResult(locationResult: LocationResult2)
    fun onLocationUnavailable()
}
