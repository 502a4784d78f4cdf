/*
 * Holds an optional flags list of StemDataCustomURLs, null when absent.
 */
package com.calbeza.gen6.data

import java.util.ArrayList

@Marker
internal data class AppConfigResponse(
    val flags: ArrayList<StemDataCustomURLs>? = null
)
