/*
 * Receives a JSON message posted to the PrivatePushSend event, decodes its topic and message, and
 * forwards both to the request handler; malformed JSON is traced and dropped.
 */
package com.calbeza.mainmodule

import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.gen6.ui.JsMessageReceiver
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.data.DataRegistry

internal class PrivatePushMessageHandler: JsMessageReceiver {
    override fun postMessage(message: String) {
        val payload = try {
            gson.fromJson(message, PrivatePushSendPayload::class.java)
        }catch(ex: com.google.gson.JsonSyntaxException){
            ErrorReporter.trace("Could not decode message $message in ${NativeEvent.PrivatePushSend.eventName} call")
            // Returns without sending, so a decode failure never reaches the request handler.
            return
        }
        DataRegistry.requestHandler.sendMessage(payload.topic, payload.message)
    }
}
