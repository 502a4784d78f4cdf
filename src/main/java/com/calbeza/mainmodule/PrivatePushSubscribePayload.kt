/*
 * Mutable holder of topic and callback strings, each empty until assigned, built with a
 * no-argument constructor.
 */
package com.calbeza.mainmodule

import com.calbeza.gen6.data.Marker

@Marker
internal class PrivatePushSubscribePayload {
    var topic: String = ""
    var callback: String = ""
}
