package com.calbeza.lateralswitcher

import com.calbeza.startupmodule.Startup
import com.calbeza.startupmodule.mainScreen
import android.view.MotionEvent
import android.view.View
import backpress.ViewStateRegistry
import com.calbeza.cardstack.CardStack
import com.calbeza.cardstack.CardStack.SwipeTouchListener.SwipeState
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
import org.robolectric.annotation.Config

/** Where [View] stands on screen: its top in the window, in pixels. */
internal fun View.windowY() = IntArray(2).also { getLocationInWindow(it) }[1]

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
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
        val title = { (switcher.activeItemInstance as SwitcherItemView).text }
        val page = { shadowOf(web).lastLoadedUrl!!.substringAfter("#") }
        assertEquals("Northtown v Southport", title())
        val card = start.find<EmptyCard>()!!
        assertEquals(SwipeTopics(null, "LSE1", "LSE2"), card.swipeTopics)

        // Once the card is open, a swipe to the next event (a fling leftwards) makes it the title and loads its page in the card.
        assertNotNull(start.await { Unit.takeIf { card.slideState.animation == null && card.slideState.dragDistance == 1f } })
        val stack = start.find<CardStack>()!!
        val move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0f, 0f, 0)
        SwipeState.values().forEach { stack.horizontalPan(move, -1100f, it, card) }
        assertEquals("Eastbury v Westford", title())
        assertEquals("/AC/B1/E2/", page())
        assertNotNull(start.await { Unit.takeIf { card.slideState.animation == null } })
        SwipeState.values().forEach { stack.horizontalPan(move, -1100f, it, card) }
        assertEquals("Upton v Downton" to "/AC/B1/E3/", title() to page())
        assertNotNull(start.await { Unit.takeIf { card.slideState.animation == null } })

        // A finger on the title opens the menu, its rows laid out with their names; no swiping while it is open.
        start.finger(switcher.cardTitleCont)
        assertNotNull(start.await { Unit.takeIf { switcher.menuOpen } })
        assertEquals(SwipeTopics(null, null, null), switcher.currentSwipeTopics())
        val rows = start.await { switcher.menu.children.filterIsInstance<SwitcherButton>().takeIf { it.size == 4 && it.all { row -> row.alpha == 1f } } }!!
        assertEquals(listOf("Northtown v Southport", "Eastbury v Westford", "Upton v Downton", "Pier v Marina"), rows.map { it.text })

        // The menu opens on the current event, first below its title; a finger's drag down brings the first into
        // view, and a finger on it closes the menu, makes it the title and loads its page in the card.
        assertNotNull(start.await { Unit.takeIf { rows[2].windowY() == switcher.menuScroll.windowY() } })
        start.drag(rows[2], 400f)
        assertEquals(switcher.menuScroll.windowY(), rows[0].windowY())
        start.finger(rows[0])
        assertFalse(switcher.menuOpen)
        assertEquals("Northtown v Southport", title())
        assertEquals(SwipeTopics(null, "LSE1", "LSE2"), switcher.currentSwipeTopics())
        assertEquals("/AC/B1/E1/", page())

        // A move in the card's page; back goes to the page before it, to the one before the pick, then to the ones
        // before the swipes, then closes the card.
        home.pageGoesTo(start.server.httpUrl() + "#/AC/B1/E4/")
        val back = { assertTrue(ViewStateRegistry.dispatchBackPress()); start.await(1000) { null } }
        back()
        assertEquals("/AC/B1/E1/", page())
        back()
        assertEquals("Upton v Downton" to "/AC/B1/E3/", title() to page())
        back()
        assertEquals("Eastbury v Westford" to "/AC/B1/E2/", title() to page())
        back()
        assertEquals("Northtown v Southport" to "/AC/B1/E1/", title() to page())
        back()
        assertNotNull(start.await { Unit.takeIf { stack.topCard == null } })
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LongCompetitionSwitcherTest {
    private val start = Startup().also { it.mainScreen() }
    @After fun stop() = start.server.stop()

    @Test
    fun aDragBringsTheMenuRowsBelowTheScreenWithinReach() {
        // A card for a competition of fourteen events, more than the screen holds below the menu's title.
        val home = start.find<HomeCard>()!!.webView
        home.pageLoads()
        home.pageGoesTo(start.server.httpUrl() + "#/LS/B1/C13/+OC;")
        val switcher = start.await { start.find<LateralSwitcher>()?.takeIf { (it.activeItemInstance as? SwitcherItemView)?.text?.isNotEmpty() == true } }!!
        val card = start.find<EmptyCard>()!!
        assertNotNull(start.await { Unit.takeIf { card.slideState.animation == null && card.slideState.dragDistance == 1f } })
        start.finger(switcher.cardTitleCont)
        val rows = start.await { switcher.menu.children.filterIsInstance<SwitcherButton>().takeIf { it.size == 14 && it.all { row -> row.alpha == 1f } } }!!

        // A finger's drag up brings the last event into reach; a finger on it makes it the title and loads its page.
        start.drag(rows[0], -800f)
        start.finger(rows[13])
        assertFalse(switcher.menuOpen)
        assertEquals("Bude v Clovelly", (switcher.activeItemInstance as SwitcherItemView).text)
        assertEquals("/AC/B1/C13/E14/", shadowOf(home.webview).lastLoadedUrl!!.substringAfter("#"))
    }
}
