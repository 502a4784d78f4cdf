/*
 * Registers three push handlers on the given web view: subscribe, unsubscribe and send. Each
 * native event is mapped to its own handler.
 */
package com.calbeza.mainmodule

import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.gen6.ui.ViewEventListener
import com.calbeza.gen6.ui.WebViewContainer

class PrivatePushBridge(webView: WebViewContainer) : ViewEventListener {
    init {
        webView.registerMessageHandler(PushSubscriptionBridge(webView), NativeEvent.PrivatePushSubscribe)
        webView.registerMessageHandler(PrivatePushUnsubscribeBridge(), NativeEvent.PrivatePushUnsubscribe)
        webView.registerMessageHandler(PrivatePushMessageHandler(), NativeEvent.PrivatePushSend)
        webView.removeDelegate(this)
    }
}
