/*
 * Handles the bridge message that ends a data subscription: the JSON message is decoded into a
 * topic, and that topic is unsubscribed from the shared dispatcher at once, with no grace period.
 */
package com.calbeza.mainmodule

import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.SubscribeFlags
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.gen6.ui.JsMessageReceiver
import com.google.gson.JsonSyntaxException

internal class CancelSubscribeHandler: JsMessageReceiver {
    override fun postMessage(message: String) {
        // Handle cancel subscription bridge method
        try {
            val pullDataProcessorCancelSubscribePayload = gson.fromJson(message, PullDataProcessorCancelSubscribePayload::class.java)
            DataRegistry.dispatcher.unsubscribe(pullDataProcessorCancelSubscribePayload.topic, SubscribeFlags.NO_GRACE_PERIOD)
        } catch (e: JsonSyntaxException) {
            // Malformed JSON is only traced, along with the raw message, so a bad message leaves
            // every subscription in place.
            ErrorReporter.trace("Could not decode topic $message in ${NativeEvent.PullDataProcessorCancelSubscribe.eventName} call")
        }
    }
}
