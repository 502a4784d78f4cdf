package com.calbeza.editbetsmodule

import backpress.ViewStateRegistry
import com.calbeza.activitylimitmodule.loggedInHome
import com.calbeza.betslipmodule.ScriptRecordingWebView
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.navigation.NavigationContent
import com.calbeza.gen6.ui.BitmapView
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.util.logOut
import com.calbeza.mainmodule.MainScreen
import com.calbeza.startupmodule.pageGoesTo
import com.calbeza.startupmodule.pageLoads
import com.calbeza.mainmodule.tabs.mybets.MyBetsCard
import com.calbeza.pushnotificationslib.post
import com.calbeza.startupmodule.Startup
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Edit bets from My Bets: with the pushed config's SN=1 the page's snapshot request lays the overlay over the main screen; a settled card takes it away. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptRecordingWebView::class])
class EditBetsJobsTest {
    private val start = Startup()
    @After fun stop() { start.server.stop(); logOut() }

    @Test
    fun overlayOpenedFromMyBetsAndClosed() {
        start.loggedInHome()
        assertNotNull(start.await { DataRegistry.configHolder?.getString(HashedValue.screenshotEnabledKey())?.takeIf { it == "1" } })
        val screen = start.find<MainScreen>()!!
        screen.openTab(NavigationContent.MYBETS, "/MB/")
        val myBets = start.await { start.find<MyBetsCard>() }!!
        // The My Bets page opens a bet in a card, reports the edit-bets panel's place and state, then asks for the snapshot.
        myBets.webView.pageLoads()
        myBets.webView.pageGoesTo("http://localhost:4365/#/MB/+OC;")
        assertNotNull(start.await { myBets.topCard?.takeIf { it.slideState.animation == null && it.slideState.dragDistance == 1f } })
        myBets.webView.post(NativeEvent.EditBetsPosition, """{"x":0,"width":320,"height":200}""")
        myBets.webView.post(NativeEvent.EditBetsState, """{"bets":["S1"]}""")
        myBets.webView.post(NativeEvent.Cheese, "")
        val overlay = start.await { screen.children.firstOrNull { it.javaClass == ValidatedLayout::class.java } as ValidatedLayout? }!!
        assertTrue(overlay.children.single() is BitmapView)
        assertEquals(myBets.webView.height, overlay.height)
        // Back closes the card; once it is gone, so is the overlay.
        assertTrue(ViewStateRegistry.dispatchBackPress())
        assertNotNull(start.await { Unit.takeIf { overlay.parent == null } })
    }
}
