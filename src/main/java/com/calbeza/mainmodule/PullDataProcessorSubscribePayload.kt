/*
 * Topic starts empty, while opt_flags, customUrl and callback stay null until set, so readers must
 * handle null.
 */
package com.calbeza.mainmodule

import com.calbeza.gen6.data.Marker

@Marker
internal class PullDataProcessorSubscribePayload {
    var topic: String = ""
    var opt_flags: Int? = null
    var customUrl: String? = null
    var callback: String? = null
}
