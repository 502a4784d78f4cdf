/*
 * Receives messages that page JavaScript posts to a WebViewContainer, which it holds only weakly.
 * Each message first runs and resets the actions queued under that exact message text. If the text
 * has a quoted bridge.method part, that method name is then registered.
 */
package com.calbeza.mainmodule

import com.calbeza.gen6.ui.JsMessageReceiver
import com.calbeza.gen6.ui.JsMethodRegistry
import com.calbeza.gen6.ui.WebViewContainer
import java.lang.ref.WeakReference

internal class BridgeMessageHandler(webView: WebViewContainer) : JsMessageReceiver {
    private val viewRef = WeakReference<WebViewContainer>(webView)

    override fun postMessage(message: String) {
        // If the view has already been collected, the message is dropped and nothing runs.
        val webView = viewRef.get() ?: return

        val priorArray = webView.sportsMethodsAvailable[message]

        if (priorArray == null || priorArray.size == 0)
            webView.sportsMethodsAvailable[message] = arrayListOf()
        else {
            // The list is replaced before the old actions run, so any action queued while they run
            // goes into the new list and waits for the next message.
            webView.sportsMethodsAvailable[message] = arrayListOf()
            priorArray.forEach { action ->
                action()
            }
        }

        // Example: call("bridge.ready") splits into call(, bridge.ready and ). The middle part
        // then splits into bridge and ready.
        val splitMessage = message.split("\"", ignoreCase = false, limit = 0)

        // Messages with no double quotes, or with more than two, stop here.
        if (splitMessage.size != 3) return

        val splitBridge = splitMessage[1].split(".", ignoreCase = false, limit = 0)

        if (splitBridge.size != 2) return

        // For "bridge.method" this registers "method" with the whole raw message.
        JsMethodRegistry.register(splitBridge[1], message)
    }
}
