package com.calbeza.gen6.ui

import android.webkit.JavascriptInterface
import com.calbeza.gen6.data.DataValidator

internal class WebMessageBridge2(key: NativeEvent, webview: WebViewContainer, private val delegate: JsMessageReceiver) : WebMessageBridge(key, webview) {

    /**
     * JavaScript calls arrive on a WebView background thread, so the message is handed to
     * DataValidator.validator.post rather than delivered there.
     */
    @JavascriptInterface
    override fun postMessage(message: String) {
        DataValidator.validator.post {
            delegate.postMessage(message)
        }
    }
}
