package com.calbeza.mainmodule

import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.ui.JsMessageReceiver
import com.calbeza.gen6.ui.NativeEvent
import com.google.gson.n_2

internal class PublicPushBridge : JsMessageReceiver {
    override fun postMessage(message: String) {
        val payload = try {
            gson.fromJson(
                message,
                PublicPushSendPayload::class.java
            )
        } catch (e: n_2) {
            ErrorReporter.reportError(
                "Could not decode message $message in " +
                        "${NativeEvent.PublicPushSend.getEventName()} call"
            )
            return
        }
        DataRegistry.dispatcher.publish(payload.topic, payload.message)
    }
}
