/*
 * Decodes each JS message into a PublicPushSendPayload and passes its topic and message to the
 * registry's dispatcher. Text that Gson cannot parse is traced and dropped.
 */
package com.calbeza.mainmodule

import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.ui.JsMessageReceiver
import com.calbeza.gen6.ui.NativeEvent
import com.google.gson.JsonSyntaxException

internal class PublicPushBridge : JsMessageReceiver {
    override fun postMessage(message: String) {
        val payload = try {
            gson.fromJson(
                message,
                PublicPushSendPayload::class.java
            )
        } catch (e: JsonSyntaxException) {
            ErrorReporter.trace(
                "Could not decode message $message in " +
                        "${NativeEvent.PublicPushSend.eventName} call"
            )
            // A malformed message leads to no dispatch and no reply.
            return
        }
        DataRegistry.dispatcher.sendMessage(payload.topic, payload.message)
    }
}
