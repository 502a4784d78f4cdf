package com.calbeza.betslipmodule

import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.NativeCallback
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.mainmodule.HomeCard
import com.calbeza.pushnotificationslib.post
import com.calbeza.pushnotificationslib.registerCallback
import com.calbeza.startupmodule.Startup
import com.calbeza.startupmodule.reloaded
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** The bet slip over the main screen, from the app's start against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptRecordingWebView::class])
class BetSlipJobsTest {
    private val start = Startup()
    @After fun stop() = start.server.stop()

    @Test
    fun slipIsShownSizedAndClosedAndHandlesItsPagesMessages() {
        start.networkUp()
        start.pageSendsSportsConfiguration()
        val slip = start.await { start.find<BetSlipModule>()?.takeIf { it.height > 0f } }!!
        val home = start.await { start.find<HomeCard>() }!!.webView
        // Opened: the slip's own page over the main screen, its web view as tall as the slip.
        assertTrue(shadowOf(slip.webView.webview).lastLoadedUrl.endsWith("#/BS/"))
        assertEquals(slip.height, slip.webView.height)
        // The home page, reloaded, makes its callbacks available, as its script does once loaded.
        assertNotNull(start.await { Unit.takeIf { home.reloaded() } })
        home.registerCallback(NativeCallback.BetslipBetAdded.callbackName)
        home.registerCallback(NativeCallback.BetslipBetRemoved.callbackName)

        // Selection added on the slip's page: mirrored into the home page; the page reports its height.
        slip.webView.post(NativeEvent.BetslipWebView_BetslipBetAdded, """{"id":"S1"}""")
        slip.webView.post(NativeEvent.BetslipWebView_BetslipPosition, """{"height":"120","width":"360","x":"0"}""")
        assertNotNull(start.await { home.calls(NativeCallback.BetslipBetAdded).lastOrNull()?.takeIf { it.contains("S1") } })
        assertNotNull(start.await { Unit.takeIf { slip.isTouchPassable(Point2(10f, slip.height - 10f), null) } })

        // Closed by the home page: the slip slides down by its height; shown again: back in place.
        val shown = slip.y
        home.post(NativeEvent.BetslipHide, "")
        assertNotNull(start.await { Unit.takeIf { slip.y == shown + 120f } })
        assertFalse(slip.isTouchPassable(Point2(10f, slip.height - 10f), null))
        home.post(NativeEvent.BetslipShow, "")
        assertNotNull(start.await { Unit.takeIf { slip.y == shown } })

        // Bet placed: the slip's page removes the selection; the home page hears it, and touches pass through.
        slip.webView.post(NativeEvent.BetslipWebView_BetslipBetRemoved, """{"id":"S1"}""")
        assertNotNull(start.await { home.calls(NativeCallback.BetslipBetRemoved).lastOrNull()?.takeIf { it.contains("S1") } })
        assertFalse(slip.isTouchPassable(Point2(10f, slip.height - 10f), null))
    }
}
