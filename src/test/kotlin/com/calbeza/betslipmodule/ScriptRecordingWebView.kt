package com.calbeza.betslipmodule

import android.webkit.ValueCallback
import android.webkit.WebView
import com.calbeza.gen6.ui.NativeCallback
import com.calbeza.gen6.ui.WebViewContainer
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/**
 * Robolectric's web view runs no page: this one keeps every script the app evaluates (Robolectric's
 * own keeps only the last).
 */
@Implements(WebView::class)
class ScriptRecordingWebView : ShadowWebView() {
    val scripts = CopyOnWriteArrayList<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }
}

/**
 * Every script the app evaluated in the page, in order: a callback is looked for among them, since the app may
 * evaluate others (the footer's padding, ...) after it.
 */
internal val WebViewContainer.scripts: List<String> get() = Shadow.extract<ScriptRecordingWebView>(webview).scripts

/** The calls of the page's callback the app made, with their arguments. */
internal fun WebViewContainer.calls(callback: NativeCallback): List<String> =
    scripts.filter { it.startsWith(callback.callbackName + "(") }
