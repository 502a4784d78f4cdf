package com.calbeza.mainmodule

import backpress.ViewStateRegistry
import com.calbeza.betslipmodule.ScriptRecordingWebView
import com.calbeza.betslipmodule.calls
import com.calbeza.cardstack.EmptyCard
import com.calbeza.gen6.ui.NativeCallback
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.pushnotificationslib.post
import com.calbeza.pushnotificationslib.registerCallback
import com.calbeza.startupmodule.Startup
import com.calbeza.startupmodule.mainScreen
import com.calbeza.startupmodule.pageGoesTo
import com.calbeza.startupmodule.pageLoads
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A page asks for a card (its address with "+OC;"): the card opens holding the tab's web view; back closes it. */
@RunWith(RobolectricTestRunner::class)
class MainScreenCardTest {
    private val start = Startup()
    @After fun stop() = start.server.stop()

    @Test
    fun pageOpensACardAndBackClosesIt() {
        start.mainScreen()
        val home = start.find<HomeCard>()!!
        home.webView.pageLoads()
        home.webView.pageGoesTo("http://localhost:4365/#/AS/B1/+OC;")
        // Back is taken once the card has slid in (the card stack ignores it on a card still moving).
        val card = start.await { (home.topCard as? EmptyCard)?.takeIf { it.slideState.animation == null } }!!
        assertSame(home.webView, card.webView)

        assertTrue(ViewStateRegistry.dispatchBackPress())
        assertNotNull(start.await {
            home.webView.dispatchEvent(NativeEvent.PageRenderEnd, "", byteArrayOf())
            Unit.takeIf { home.topCard == null && card.parent == null }
        })
    }
}

/** The JS bridge both ways: the page's message reaches its native handler, whose call reaches the page. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptRecordingWebView::class])
class BridgeRoundTripTest {
    private val start = Startup()
    @After fun stop() = start.server.stop()

    @Test
    fun pageMessageReachesItsHandlerAndItsCallReachesThePage() {
        start.mainScreen()
        val page = start.find<HomeCard>()!!.webView
        page.pageLoads()
        page.registerCallback(NativeCallback.OpenCard.callbackName)
        page.post(NativeEvent.OpenExternalCard, "#AS#B1#")
        // The page's layout scripts follow in the same pass: all the scripts the app evaluated are looked at.
        assertNotNull(start.await { page.calls(NativeCallback.OpenCard).takeIf { it == listOf(NativeCallback.OpenCard.callbackName + "(\"#AS#B1#\")") } })
    }
}

