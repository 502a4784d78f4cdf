/*
 * Top-level MOS reply read by Gson: success text and response body.
 */
package com.calbeza.applicationpreferences

import com.calbeza.gen6.data.Marker

@Marker
internal data class MOSPayload(
    val Success: String? = null,
    val Response: Response? = null
)
