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
        // A meeting's page stem as its pull topic sends it: races of other meetings by LK, and the nav bar's list of
        // this meeting's races, each by its SY.
        val (race1, race2, york) = listOf("#AC#B2#C101#D1#E5#F2#", "#AC#B2#C101#D1#E6#F2#", "#AC#B2#C106#D1#E31#F2#")
        val meeting = Stem().apply {
            data[HashedValue.SY] = "rh"
            data[HashedValue.titleKey] = "Ascot"
            listOf(race1, york).forEach { href -> addChild(Stem().apply { data[HashedValue.linkKey] = href }) }
            addChild(Stem().apply { addChild(Stem().apply {
                data[HashedValue.SY] = "rh"
                listOf(race1, race2).forEach { race -> addChild(Stem().apply { data[HashedValue.SY] = race }) }
            }) })
        }
        val panel = RacingSwitcherPanel(RuntimeEnvironment.getApplication()).apply { delegate = card; createChildren() }

        // A swipe's neighbours are the races beside the page in the bar's list.
        panel.populateWithNavBar(meeting, race1)
        val body = panel.children.filterIsInstance<SwitcherHost>().single()
        assertEquals(RaceSwitcherPanel::class, body::class)
        assertEquals(SwipeTopics(null, race1, race2), panel.adjacentPages)

        // A race picked in the body opens its page; back returns to the page before.
        body.delegate!!.onMeetingSelected(race2)
        assertEquals(listOf(race2), opened)
        assertEquals(race2, RacingSwitcherPanel.currentPageData)
        assertEquals(SwipeTopics(race1, race2, null), panel.adjacentPages)
        // A page that no list of the bar holds has its neighbours among the page stem's children.
        body.delegate!!.onMeetingSelected(york)
        assertEquals(SwipeTopics(race1, york, null), panel.adjacentPages)
        panel.onBackPressed()
        assertEquals(listOf(race2, york, race2), opened)
        assertEquals(race2, RacingSwitcherPanel.currentPageData)
    }

    @Test
    fun meetingWithoutRacesStillBuildsItsHeadingAndRow() {
        val view = RaceSwitcherView(RuntimeEnvironment.getApplication()).apply { stem = Stem().apply { data[HashedValue.SY] = "ri" } }
        view.onCreateChildren()
        assertEquals(2, view.children.size)
    }
}
