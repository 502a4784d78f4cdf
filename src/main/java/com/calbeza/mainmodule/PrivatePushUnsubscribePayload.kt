/*
 * Mutable holder of a single topic string that starts empty.
 */
package com.calbeza.mainmodule

import com.calbeza.gen6.data.Marker

@Marker
internal class PrivatePushUnsubscribePayload {
    var topic: String = ""
}
