package com.calbeza.lateralswitcher

import android.app.Application
import android.os.Looper
import com.calbeza.cardstack.SwipeTopics
import com.calbeza.gen6.config.FeatureConfig
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.PageTopicManager
import com.calbeza.gen6.data.PullDataProcessor
import com.calbeza.gen6.data.StreamDataProcessor
import com.calbeza.gen6.net.awaitOnMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.StandInServer
import java.net.URL

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LateralSwitcherTest {

    private val server = StandInServer(StandInServer.defaultDataDir()).start()

    @After
    fun stop() = server.stop()

    @Test
    fun cardHeaderShowsTheTopicSwipesToNeighboursAndPicksFromTheMenu() {
        DataRegistry.config = FeatureConfig(null, URL(server.httpUrl()), "/SportsBook.API/Web", arrayListOf(), arrayListOf())
        DataRegistry.dispatcher = PageTopicManager(StreamDataProcessor(), PullDataProcessor())
        val picked = ArrayList<String>()
        // The card's side, as EmptyCard takes it.
        val card = object : SwitcherListener {
            override fun switcherSelected(pageData: String) { picked.add(pageData) }
        }
        val switcher = LateralSwitcher(RuntimeEnvironment.getApplication())
        switcher.delegate = card
        switcher.createChildren()

        // The card restores its page: the switcher loads the page's stems from the backend.
        switcher.selectHash("#LS#B1#")
        val title = awaitOnMain { (switcher.activeItemInstance as? SwitcherItemView)?.takeIf { it.text.isNotEmpty() } }
        assertEquals("Northtown v Southport", title?.text)
        assertEquals(SwipeTopics(null, "LSE1", "LSE2"), switcher.currentSwipeTopics())

        // Tapping the title opens the menu; no swiping while it is open.
        switcher.cardTitleCont.tapHandler!!.invoke(com.calbeza.gen6.ui.TapEvent(com.calbeza.gen6.ui.Point2(0f, 0f), android.view.MotionEvent.obtain(0, 0, 0, 0f, 0f, 0)))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(switcher.menuOpen)
        assertEquals(SwipeTopics(null, null, null), switcher.currentSwipeTopics())

        // Picking the third event closes the menu, makes it the title and sends the card its page.
        val third = switcher.stem!!.visibleChildren[2]
        switcher.menu.onItemSelected(switcher.activeItemInstance!!, third)
        assertFalse(switcher.menuOpen)
        assertEquals(listOf("#AC#B1#E3#"), picked)
        assertEquals("Upton v Downton", (switcher.activeItemInstance as SwitcherItemView).text)
        assertEquals(SwipeTopics("LSE2", "LSE3", null), switcher.currentSwipeTopics())
    }
}
