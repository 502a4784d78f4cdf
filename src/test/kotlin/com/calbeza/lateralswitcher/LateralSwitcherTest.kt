package com.calbeza.lateralswitcher

import com.calbeza.startupmodule.Startup
import com.calbeza.startupmodule.mainScreen
import com.calbeza.cardstack.EmptyCard
import com.calbeza.cardstack.SwipeTopics
import com.calbeza.mainmodule.HomeCard
import com.calbeza.startupmodule.pageGoesTo
import com.calbeza.startupmodule.pageLoads
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LateralSwitcherTest {
    private val start = Startup().also { it.mainScreen() }
    @After fun stop() = start.server.stop()

    @Test
    fun cardHeaderShowsTheTopicSwipesToNeighboursAndPicksFromTheMenu() {
        // The home page, loaded, opens a card for a competition page: its address gets "+OC;" (pull topic #LS#B1#).
        val home = start.find<HomeCard>()!!.webView
        val web = home.webview
        home.pageLoads()
        home.pageGoesTo(start.server.httpUrl() + "#/LS/B1/+OC;")
        val switcher = start.await { start.find<LateralSwitcher>()?.takeIf { (it.activeItemInstance as? SwitcherItemView)?.text?.isNotEmpty() == true } }!!
        assertEquals("Northtown v Southport", (switcher.activeItemInstance as SwitcherItemView).text)
        assertEquals(SwipeTopics(null, "LSE1", "LSE2"), start.find<EmptyCard>()!!.swipeTopics)

        // Tapping the title opens the menu; no swiping while it is open.
        start.tap(switcher.cardTitleCont)
        assertNotNull(start.await { Unit.takeIf { switcher.menuOpen } })
        assertEquals(SwipeTopics(null, null, null), switcher.currentSwipeTopics())

        // Picking the third event closes the menu, makes it the title and loads its page in the card.
        switcher.menu.onItemSelected(switcher.activeItemInstance!!, switcher.stem!!.visibleChildren[2])
        assertFalse(switcher.menuOpen)
        assertEquals("Upton v Downton", (switcher.activeItemInstance as SwitcherItemView).text)
        assertEquals(SwipeTopics("LSE2", "LSE3", null), switcher.currentSwipeTopics())
        assertTrue(start.await { shadowOf(web).lastLoadedUrl?.takeIf { it.endsWith("/AC/B1/E3/") } } != null)
    }
}
