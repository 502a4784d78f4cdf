package com.calbeza.gen6.ui

import android.webkit.JavascriptInterface
import com.calbeza.gen6.data.DataRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Collection of registered browser message handlers.
 *
 * Accessible from the JavaScript interface.
 */
internal class AndroidMessageHandlers {
    /**
     * Keyed by NativeEvent.eventName, the same string the page passes to postMessage and
     * methodSupported.
     */
    private val handlers = mutableMapOf<String, WebMessageBridge>()

    /**
     * Called from JavaScript, which runs off the main thread, so the handler call is moved to Main
     * and then into the scheduler. Calls are dropped silently if either the handler or the
     * NativeEvent is missing.
     */
    @JavascriptInterface
    @Suppress("unused")
    fun postMessage(method: String, message: String) {
        val handler = handlers[method]
        val event = NativeEvent.find(method)
        if (handler != null && event != null) {
            CoroutineScope(Dispatchers.Main).launch {
                DataRegistry.scheduler.schedule { handler.postMessage(message) }
            }
        }
    }

    fun register(
            method: NativeEvent,
            handler: WebMessageBridge
    ) {
        handlers[method.eventName] = handler
    }

    fun unregister(method: NativeEvent) {
        handlers.remove(method.name)
    }


    @JavascriptInterface
    @Suppress("unused")
    fun methodSupported(method: String): Boolean
            = handlers.containsKey(method)
}
