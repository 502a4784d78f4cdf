package com.calbeza.videobetmodule

import com.calbeza.gen6.ui.JsMethodRegistry
import com.calbeza.gen6.ui.NativeCallback
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.ViewEventListener
import com.calbeza.gen6.ui.WebViewContainer
import com.calbeza.mainmodule.escapeJsString

/**
 * The video-bet session of one registered web view (VideoBetManager names it CvvInputField; it is
 * not the quick-deposit field of that name). It listens to the page's media-player events: a
 * video-bet launch moves the component and the bet slip into the full-screen overlay, a bet-slip
 * remove puts them back; the bet-slip setup is handed to the page's streaming callback.
 */
class CvvInputField(private val webView: WebViewContainer, private val component: ValidatedLayout) : ViewEventListener {

    /** The last setup payload, sent again by refresh (after a reload of the page). */
    private var setup: String? = null

    init {
        webView.addDelegate(this)
    }

    fun refresh() {
        setup?.let { sendSetup(it) }
    }

    override fun onMessage(type: NativeEvent, message: String) {
        when (type) {
            NativeEvent.MediaPlayerCoreLibVideoBetLaunch -> VideoBetManager.open(webView, component)
            NativeEvent.MediaPlayerCoreLibVideoBetslipRemove -> {
                setup = null
                webView.evaluateScript("${JsMethodRegistry.findMethodName(NativeCallback.BetslipWebview_StreamingBetslipRemove)}()")
                VideoBetManager.close(webView.context)
            }
            NativeEvent.MediaPlayerCoreLibVideoBetslipSetup -> {
                setup = message
                sendSetup(message)
            }
            else -> {}
        }
    }

    private fun sendSetup(message: String) {
        webView.evaluateScript("${JsMethodRegistry.findMethodName(NativeCallback.BetslipWebview_StreamingBetslipSetup)}(\"${escapeJsString(message)}\")")
    }
}
