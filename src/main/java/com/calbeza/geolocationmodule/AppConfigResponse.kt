/*
 * Holds a default, a force flag, and AppConfigCountry entries keyed by country and by state.
 */
package com.calbeza.geolocationmodule

import com.calbeza.gen6.data.Marker

@Marker
data class AppConfigResponse(
    var default: String? = null,

    var countries: Map<String, AppConfigCountry>? = null,

    var states: Map<String, AppConfigCountry>? = null,

    var force: Boolean? = null
)
