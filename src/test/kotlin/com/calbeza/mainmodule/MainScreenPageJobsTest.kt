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

/** The home page on the main screen, loaded, its [callback] registered as its script does. */
private fun Startup.homePageCalling(callback: NativeCallback) =
    mainScreen().let { find<HomeCard>()!!.webView }.also { it.pageLoads(); it.registerCallback(callback.callbackName) }

/** The JS bridge both ways: the page's message reaches its native handler, whose call reaches the page. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptRecordingWebView::class])
class BridgeRoundTripTest {
    private val start = Startup()
    @After fun stop() = start.server.stop()

    @Test
    fun pageMessageReachesItsHandlerAndItsCallReachesThePage() {
        val page = start.homePageCalling(NativeCallback.OpenCard)
        page.post(NativeEvent.OpenExternalCard, "#AS#B1#")
        // The page's layout scripts follow in the same pass: all the scripts the app evaluated are looked at.
        assertNotNull(start.await { page.calls(NativeCallback.OpenCard).takeIf { it == listOf(NativeCallback.OpenCard.callbackName + "(\"#AS#B1#\")") } })
    }
}

/** The page's loader: the page asks the app to load a URL; the answer (its text, or status 0 when the load fails) reaches its callback. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptRecordingWebView::class])
class PageLoaderTest {
    private val start = Startup()
    @After fun stop() = start.server.stop()

    @Test
    fun pageLoaderRequestIsAnsweredOnItsCallback() {
        val page = start.homePageCalling(NativeCallback.LoaderResponse)
        page.post(NativeEvent.LoaderRequest, """{"url":"appconfigapi/gen6-us/android/1/version/"}""")
        page.post(NativeEvent.LoaderRequest, """{"url":"nowhere"}""")
        val answer = NativeCallback.LoaderResponse.callbackName + "({\"url\": \"%s\", \"readyState\": 4, \"status\": %s, \"responseText\": '%s'})"
        assertNotNull(start.await { page.calls(NativeCallback.LoaderResponse).firstOrNull { it == answer.format("appconfigapi/gen6-us/android/1/version/", 200, "8.0.2.331\\n") } })
        assertNotNull(start.await { page.calls(NativeCallback.LoaderResponse).firstOrNull { it == answer.format("nowhere", 0, "Not Found") } })
    }
}
