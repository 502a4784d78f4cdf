/*
 * Data class carrying topic and message strings, both empty by default and compared by value.
 */
package com.calbeza.mainmodule

import com.calbeza.gen6.data.Marker

@Marker
internal data class PrivatePushSendPayload(
    var topic: String = "",
    var message: String = ""
)
