/*
 * Mutable topic and message strings start empty; as a plain class, instances compare by identity.
 */
package com.calbeza.mainmodule

import com.calbeza.gen6.data.Marker

@Marker
internal class PublicPushSendPayload {
    var topic: String = ""
    var message: String = ""
}
