package com.calbeza.gen6.ui

import android.webkit.JavascriptInterface
import com.calbeza.gen6.validation.ValidationManager

internal class WebMessageBridge2(key: NativeEvent, webview: WebViewContainer, private val delegate: JsMessageReceiver) : WebMessageBridge(key, webview) {

    /**
     * JavaScript calls arrive on a WebView background thread, so the message is handed to
     * ValidationManager.invokeLater rather than delivered there.
     */
    @JavascriptInterface
    override fun postMessage(message: String) {
        ValidationManager.instance.invokeLater {
            delegate.postMessage(message)
        }
    }
}
