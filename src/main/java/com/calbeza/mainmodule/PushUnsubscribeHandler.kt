/*
 * Decodes a JSON unsubscribe request and removes each listed topic, both through an optional
 * delegate and from the shared data dispatcher without a grace period.
 */
package com.calbeza.mainmodule

import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.SubscribeFlags
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.ui.JsMessageReceiver
import com.calbeza.gen6.ui.NativeEvent
import com.google.gson.JsonSyntaxException
import java.lang.ref.WeakReference

class PushUnsubscribeHandler(delegate: TopicUnsubscribeDelegate): JsMessageReceiver {
	/**
	 * The weak reference does not keep the delegate alive; once it is collected, only the
	 * dispatcher unsubscribe still runs.
	 */
	private val delegateRef = WeakReference(delegate)

	override fun postMessage(message: String) {
		val payload = try {
			GsonHolder.gson.fromJson(message, PublicPushUnsubscribePayload::class.java)
		} catch (e: JsonSyntaxException) {
			// Malformed JSON unsubscribes nothing; the raw message is traced.
			ErrorReporter.trace("Could not decode message $message in ${NativeEvent.PublicPushUnsubscribe.eventName} call")
			return
		}

		// The payload may carry several comma-separated topics
		payload.topic.split(",").forEach {
			delegateRef.get()?.unsubscribeTopic(it)
			DataRegistry.dispatcher.unsubscribe(it, SubscribeFlags.NO_GRACE_PERIOD)
		}
	}
}
