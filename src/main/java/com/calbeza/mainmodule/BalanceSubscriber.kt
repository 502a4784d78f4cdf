/*
 * Pushes balance changes into a web page: construction registers the subscriber as a delegate on
 * the user's balance data, each change becomes a script call, and any page message, whatever its
 * text, triggers a refresh.
 */
package com.calbeza.mainmodule

import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.net.MessageType
import com.calbeza.gen6.ui.JsMessageReceiver
import com.calbeza.gen6.ui.JsMethodRegistry
import com.calbeza.gen6.ui.NativeCallback
import com.calbeza.gen6.ui.WebViewContainer
import com.calbeza.gen6.util.BalanceData
import com.calbeza.gen6.util.BalanceDelegate
import java.lang.ref.WeakReference

class BalanceSubscriber(webView: WebViewContainer) : JsMessageReceiver, BalanceDelegate {

    // Held weakly so the subscriber does not keep the web view alive.
    private val webViewRef = WeakReference(webView)

    init {
        // If no balance data exists yet, nothing is registered and no changes will reach the page.
        DataRegistry.user.balanceData?.addDelegate(this)
    }

    override fun onBalanceChanged(model: BalanceData) {
        val methodName = JsMethodRegistry.findMethodName(NativeCallback.PrivateSubscribe)

        // Once the web view has been collected, changes are silently dropped.
        webViewRef.get()?.let {
            val methodCall =
                """$methodName("${MessageType.INITIAL_TOPIC_LOAD.rawValue}","SPTBK_BAL","${model.balance}")"""
            it.evaluateScript(methodCall)
        }
    }

    override fun postMessage(message: String) {
        DataRegistry.user.balanceData?.refresh()
    }
}
