/*
 * Country code and optional state code of a location, printed explicitly by toString.
 */
package com.calbeza.geolocationmodule

data class LocationResult(val countryCode: String, val stateCode: String? = null) {
    override fun toString(): String {
        return "LocationResult(countryCode=$countryCode, stateCode=$stateCode)"
    }
}
