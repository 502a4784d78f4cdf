package com.calbeza.mainmodule

import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.SubscribeFlags
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.ui.BridgeKey
import com.calbeza.gen6.ui.JsMessageReceiver
import com.google.gson.JsonSyntaxException

internal class CancelSubscribeHandler: JsMessageReceiver {
    override fun postMessage(message: String) {
        // Handle cancel subscription bridge method
        try {
            val pullDataProcessorCancelSubscribePayload = gson.fromJson(message, PullDataProcessorCancelSubscribePayload::class.java)
            DataRegistry.dispatcher.cancelSubscription(pullDataProcessorCancelSubscribePayload.topic, SubscribeFlags.NO_GRACE_PERIOD)
        } catch (e: JsonSyntaxException) {
            ErrorReporter.log("Could not decode topic $message in ${BridgeKey.PullDataProcessorCancelSubscribe.value} call")
        }
    }
}
