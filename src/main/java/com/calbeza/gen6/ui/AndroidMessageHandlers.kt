package com.calbeza.gen6.ui

import android.webkit.JavascriptInterface
import com.calbeza.gen6.validation.ValidationManager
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
     * and then into ValidationManager.invokeLater. Calls are dropped silently if either the handler or the
     * NativeEvent is missing.
     */
    @JavascriptInterface
    @Suppress("unused")
    fun postMessage(method: String, message: String) {
        val handler = handlers[method]
        val event = NativeEvent.lookup(method)
        if (handler != null && event != null) {
            CoroutineScope(Dispatchers.Main).launch {
                ValidationManager.instance.invokeLater { handler.postMessage(message) }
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
        handlers.remove(method.eventName)
    }


    @JavascriptInterface
    @Suppress("unused")
    fun methodSupported(method: String): Boolean
            = handlers.containsKey(method)
}
