/*
 * Holds an optional message string and URL, both mutable and null by default.
 */
package com.calbeza.cardstack

import com.calbeza.gen6.data.Marker

@Marker
internal data class ExtraPayload(
    var message : String? = null,
    var url: String? = null,
)
