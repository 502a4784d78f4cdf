/*
 * Lets the page watch a session preference. The message is used as the key, and an observer is
 * registered in SessionPreferences. Each later change calls the
 * AppConsoleModuleWatchedPropertyChanged JavaScript function with the key and the new value. The
 * weak web view reference means the observer does nothing once the view is gone.
 */
package com.calbeza.mainmodule

import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup
import com.calbeza.gen6.ui.JsMessageReceiver
import com.calbeza.gen6.ui.JsMethodRegistry
import com.calbeza.gen6.ui.WebViewContainer
import com.calbeza.gen6.ui.NativeCallback
import com.calbeza.gen6.util.SessionPreferences
import com.google.gson.Gson
import java.lang.ref.WeakReference

internal class WatchPropertyHandler(webView: WebViewContainer): JsMessageReceiver {
    private val webViewRef = WeakReference(webView)

    /**
     * Gson produces an escaped, quoted string literal for the JavaScript call.
     */
    private fun toJsString(value: String): String = Gson().toJson(value)

    override fun postMessage(message: String) {
        InfoReporter.log (LogGroup.SESSION_ENTRY, "Web View is watching $message")
        // Each message registers a new observer, with no check for a key that is already watched.
        SessionPreferences.addObserver(key = message, observer = { key, value ->
            webViewRef.get()?.let { webView ->
                val jsString = JsMethodRegistry.findMethodName(NativeCallback.AppConsoleModuleWatchedPropertyChanged) + "(" + toJsString("${key}") + ", " + toJsString("${value}") + ")"
                webView.evaluateScript(jsString)
            }
        })
    }
}
