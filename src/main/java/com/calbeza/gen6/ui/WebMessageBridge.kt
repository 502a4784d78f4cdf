package com.calbeza.gen6.ui

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

/**
 * Forwards messages posted from page JavaScript to a keyed [WebViewContainer] on the main thread.
 */
internal open class WebMessageBridge(
    private val key: NativeEvent,
    private val webview: WebViewContainer
) : JsMessageReceiver {
    private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    @JavascriptInterface
    override fun postMessage(message: String) {
        // JavaScript interface calls arrive off the main thread, so dispatch is posted to the main
        // looper, with UTF-8 bytes.
        mainHandler.post { webview.dispatchEvent(key, message, message.toByteArray(Charsets.UTF_8)) }
    }
}
