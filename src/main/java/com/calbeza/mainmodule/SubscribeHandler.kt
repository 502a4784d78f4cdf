/*
 * Subscribes the page to a data topic on the shared dispatcher. The payload's optional bit flags
 * are matched against SubscribeFlags to pick a single flag. On each update, the matching stem is
 * encoded and passed to the page's callback as JSON-quoted strings. The web view is held weakly,
 * so updates that arrive after it is gone are dropped.
 */
package com.calbeza.mainmodule

import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.PullDataProcessor
import com.calbeza.gen6.data.SubscribeFlags
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.gen6.ui.JsMessageReceiver
import com.calbeza.gen6.ui.WebViewContainer
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.lang.ref.WeakReference

internal class SubscribeHandler(wv: WebViewContainer): JsMessageReceiver {
    private val webViewRef = WeakReference(wv)

    /**
     * Gson output gives a double-quoted, escaped string that is safe to paste into a JavaScript
     * call.
     */
    private fun toJsString(value: String): String = Gson().toJson(value)

    override fun postMessage(message: String) {
        // Handle subscription bridge method
        val pullDataProcessorSubscribePayload: PullDataProcessorSubscribePayload

        try {
            pullDataProcessorSubscribePayload = gson.fromJson(message, PullDataProcessorSubscribePayload::class.java)
        } catch (e: JsonSyntaxException) {
            ErrorReporter.trace("Could not decode topic $message in ${NativeEvent.PullDataProcessorSubscribe.eventName} call")
            // Returning here means nothing is subscribed when the payload is malformed.
            return
        }

        val subscribeFlagOptions = SubscribeFlags.values().toMutableList()
        // Reversed so that flags declared later in the enum are tried first.
        subscribeFlagOptions.reverse()

        // The first flag whose bits are all set in opt_flags wins. For example, with opt_flags 3,
        // a flag with rawValue 2 matches, but one with rawValue 4 does not. A null opt_flags makes
        // the comparison null == rawValue, which is false, so NONE is used.
        val flag = subscribeFlagOptions.firstOrNull{ flag -> (pullDataProcessorSubscribePayload.opt_flags?.and(flag.rawValue)) == flag.rawValue}

        DataRegistry.dispatcher.subscribe(topic = pullDataProcessorSubscribePayload.topic, flags = flag ?: SubscribeFlags.NONE, endpoint = pullDataProcessorSubscribePayload.customUrl) {
            // it is the topic reported by the dispatcher, which may differ from the payload's
            // topic that is sent to the callback.
            val data = DataRegistry.stemStore.getStem(it)
            if (data == null) {
                // A missing stem is only logged; the callback is not called for that update.
                InfoReporter.log (LogGroup.GENERAL_ENTRY, "The requested data does not exist, page will be blank or unresponsive for $it")
            } else {
                pullDataProcessorSubscribePayload.callback?.let { callback ->
                    val stemQueue = PullDataProcessor.getTopicEntries(it)
                    // If PullDataProcessor has queued entries for the topic, each entry is sent
                    // instead of the single stem.
                    if (stemQueue?.isEmpty() == false) {
                        // Entries whose stem no longer exists are skipped, so the joined string
                        // can hold fewer parts than the queue.
                        val encodedStrings = stemQueue.mapNotNull { stem ->
                            DataRegistry.stemStore.getStem(stem.topic)?.encode()
                        }
                        webViewRef.get()?.let { webView ->
                            val jsString = callback + "(" + toJsString("${pullDataProcessorSubscribePayload.topic}") + ", " + toJsString(encodedStrings.joinToString("\b")) + ")"
                            webView.evaluateScript(jsString)
                        }
                    } else {
                        webViewRef.get()?.let { webView ->
                            val jsString = callback + "(" + toJsString("${pullDataProcessorSubscribePayload.topic}") + ", " + toJsString("${data.encode()}") + ")"
                            webView.evaluateScript(jsString)
                        }
                    }
                }
            }

        }

    }
}
