package com.calbeza.racingswitcher

import android.app.Application
import com.calbeza.cardstack.SwipeTopics
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RacingSwitcherPanelTest {

    @Test
    fun bodyForTheFormatCodeOpensPickedRacesAndBackStepsToTheLastOne() {
        val opened = ArrayList<String>()
        // The card's side, as RacingCardView takes it.
        val card = object : PageNavigator {
            override fun openPage(pageData: String) { opened.add(pageData) }
            override fun onClose() {}
            override fun onRefresh() {}
            override fun onOpenMenu() {}
            override fun onSwitcherOpened() {}
        }
        val meeting = Stem().apply {
            data[HashedValue.SY] = "rh"
            data[HashedValue.titleKey] = "Ascot"
            listOf("#R1#", "#R2#", "#R3#").forEach { href -> addChild(Stem().apply { data[HashedValue.linkKey] = href }) }
        }
        val panel = RacingSwitcherPanel(RuntimeEnvironment.getApplication()).apply { delegate = card; createChildren() }

        panel.populateWithNavBar(meeting, "#R1#")
        val body = panel.children.filterIsInstance<SwitcherHost>().single()
        assertEquals(RaceSwitcherPanel::class, body::class)
        assertEquals(SwipeTopics(null, "#R1#", "#R2#"), panel.adjacentPages)

        // A race picked in the body opens its page; back returns to the page before.
        body.delegate!!.onMeetingSelected("#R3#")
        assertEquals(listOf("#R3#"), opened)
        assertEquals("#R3#", RacingSwitcherPanel.currentPageData)
        assertEquals(SwipeTopics("#R2#", "#R3#", null), panel.adjacentPages)
        panel.onBackPressed()
        assertEquals(listOf("#R3#", "#R1#"), opened)
        assertEquals("#R1#", RacingSwitcherPanel.currentPageData)
    }
}
