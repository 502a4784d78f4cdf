/*
 * Holds one region's restriction flag plus its url and page values.
 */
package com.calbeza.geolocationmodule

import com.calbeza.gen6.data.Marker

@Marker
data class AppConfigCountry(
    var restricted: Boolean? = null,
    var url: String? = null,
    var page: String? = null
) {}
