package com.calbeza.betslipmodule

import android.app.Application
import android.os.Looper
import backpress.ViewStateRegistry
import com.calbeza.gen6.ui.AndroidMessageHandlers
import com.calbeza.gen6.ui.JsMethodRegistry
import com.calbeza.gen6.ui.NativeCallback
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WebViewContainer
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BetSlipModuleTest {
    private fun runFrames() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

    private fun ready(view: WebViewContainer, vararg callbacks: NativeCallback) {
        callbacks.forEach {
            JsMethodRegistry.register(it.name, it.callbackName)
            view.sportsMethodsAvailable[it.callbackName] = arrayListOf()
        }
    }

    @Test
    fun pageMessagesAreMirroredSizedAndTheExpandedSlipTakesTheBackPress() {
        val context = RuntimeEnvironment.getApplication()
        ValidatedLayout.setDensityFromSystem()
        val slip = BetSlipModule(context).apply { height = 800f }
        slip.onAttachedToParent()
        val card = WebViewContainer(context).apply { suspended = false }
        card.onAttachedToParent()
        ready(card, NativeCallback.BetslipBetAdded, NativeCallback.BetslipRemoveAll)
        ready(slip.webView, NativeCallback.BetslipWebView_BetslipMinimise)
        slip.attachWebView(card)
        runFrames()
        val page = shadowOf(slip.webView.webview).getJavascriptInterface("androidMessageHandlers") as AndroidMessageHandlers

        // A selection added on the slip's page is mirrored into the card's page.
        page.postMessage(NativeEvent.BetslipWebView_BetslipBetAdded.eventName, """{"id":"S1"}""")
        runFrames()
        assertEquals("""${NativeCallback.BetslipBetAdded.callbackName}("{\"id\":\"S1\"}")""", shadowOf(card.webview).lastEvaluatedJavascript)

        // Its reported height decides where touches are taken.
        page.postMessage(NativeEvent.BetslipWebView_BetslipPosition.eventName, """{"height":"120","width":"360","x":"0"}""")
        runFrames()
        assertTrue(slip.isTouchPassable(Point2(10f, 700f), null))
        assertFalse(slip.isTouchPassable(Point2(10f, 600f), null))

        // Expanded, the slip takes the back press and asks its page to minimise.
        page.postMessage(NativeEvent.BetslipWebView_BetslipState.eventName, """{"betslipStateExpanded":"true"}""")
        runFrames()
        assertTrue(ViewStateRegistry.dispatchBackPress())
        runFrames()
        assertEquals("${NativeCallback.BetslipWebView_BetslipMinimise.callbackName}()", shadowOf(slip.webView.webview).lastEvaluatedJavascript)
        page.postMessage(NativeEvent.BetslipWebView_BetslipState.eventName, """{"betslipStateExpanded":"false"}""")
        runFrames()
        assertFalse(ViewStateRegistry.dispatchBackPress())

        // The bet placed and removed: nothing left, so touches pass through.
        page.postMessage(NativeEvent.BetslipWebView_BetslipBetRemoved.eventName, """{"id":"S1"}""")
        runFrames()
        assertFalse(slip.isTouchPassable(Point2(10f, 790f), null))
    }
}
