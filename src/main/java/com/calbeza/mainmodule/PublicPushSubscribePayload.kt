/*
 * Data class with topic and callback defaulting to empty, so construction needs no arguments.
 */
package com.calbeza.mainmodule

import com.calbeza.gen6.data.Marker

@Marker
internal data class PublicPushSubscribePayload(
    var topic: String = "",
    var callback: String = ""
)
