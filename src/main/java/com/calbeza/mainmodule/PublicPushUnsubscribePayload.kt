/*
 * Holds one mutable topic string, which is empty until set.
 */
package com.calbeza.mainmodule

import com.calbeza.gen6.data.Marker

@Marker
internal class PublicPushUnsubscribePayload {
    var topic: String = ""
}
