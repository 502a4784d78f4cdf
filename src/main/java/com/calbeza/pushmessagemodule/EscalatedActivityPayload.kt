/*
 * Holds the message and url that EscalationBridge decodes from posted JSON.
 */
package com.calbeza.pushmessagemodule

@com.calbeza.gen6.data.Marker
data class EscalatedActivityPayload(
    var message: String?,
    var url: String?
)
