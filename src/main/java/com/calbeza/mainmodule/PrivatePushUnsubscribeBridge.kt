/*
 * Receives unsubscribe requests posted as JSON from page script and parses each into
 * PrivatePushUnsubscribePayload. It then unsubscribes every comma-separated topic with no grace
 * period.
 */
package com.calbeza.mainmodule

import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.SubscribeFlags
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.ui.JsMessageReceiver
import com.calbeza.gen6.ui.NativeEvent

internal class PrivatePushUnsubscribeBridge : JsMessageReceiver {

    @Suppress("TooGenericExceptionCaught")
    override fun postMessage(message: String) {

        // Only JSON syntax errors are caught; they are traced with the raw message and the request
        // is dropped.
        val objectMessage: PrivatePushUnsubscribePayload = try {
            GsonHolder.gson.fromJson(message, PrivatePushUnsubscribePayload::class.java)
        } catch (e: com.google.gson.JsonSyntaxException) {
            ErrorReporter.trace("Could not decode message $message in ${NativeEvent.PrivatePushUnsubscribe.eventName} call")
            return
        }

        // Topics are split on commas without trimming, so "a,b" gives two unsubscribes and an
        // empty topic string gives one unsubscribe with an empty topic.
        val topics = objectMessage.topic.split(",")
        topics.forEach { topic ->
            DataRegistry.requestHandler.unsubscribe(topic, SubscribeFlags.NO_GRACE_PERIOD)
        }
    }
}
