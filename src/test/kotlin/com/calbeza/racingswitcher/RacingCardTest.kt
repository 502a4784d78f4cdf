package com.calbeza.racingswitcher

import android.view.View
import backpress.ViewStateRegistry
import com.calbeza.cardstack.RacingCardView
import com.calbeza.gen6.ui.LabelView
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.lateralswitcher.windowY
import com.calbeza.mainmodule.HomeCard
import com.calbeza.startupmodule.mainScreen
import com.calbeza.startupmodule.pageGoesTo
import com.calbeza.startupmodule.pageLoads
import com.calbeza.racingnavbar.NavBarItem
import com.calbeza.racingnavbar.RacesNavBar
import com.calbeza.racingnavbar.RacesNavBar2
import com.calbeza.racingnavbar.RacingNavBar
import com.calbeza.racingnavbar.RacingNavBar2
import com.calbeza.racingnavbar.TopRacesNavBar
import com.calbeza.startupmodule.Startup
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The home page asks for a race's page in a card ("+OC;"): a racing card; its meeting is the pull topic #ARM#... */
private fun Startup.racingCard(pageData: String): RacingCardView {
    mainScreen()
    val home = find<HomeCard>()!!
    home.webView.pageLoads()
    home.webView.pageGoesTo(address(pageData) + "+OC;")
    return await { home.topCard as? RacingCardView }!!
}

private fun address(pageData: String) = "http://localhost:4365/#" + pageData.replace("#", "/")

/** A finger on the item of the card's nav bar (a [T]) that opens [pageData]; the card's web view goes there. */
private inline fun <reified T : RacingNavBar> Startup.pickInBar(card: RacingCardView, pageData: String) {
    // The bar shows (faded in) once the card has slid in.
    assertNotNull(await { find<RacingNavBar2>()?.takeIf { it.alpha == 1f } })
    val race = await { find<T>()?.let { views(it) }?.filterIsInstance<NavBarItem>()?.firstOrNull { it.pageData == pageData } }!!
    finger(race as ValidatedLayout)
    assertEquals(address(pageData), card.webView!!.currentURL)
}

/**
 * A finger's swipe across the card's page, [dx] of its width (rightwards when positive, toward the race before): the
 * card's web view then shows [pageData], and once the card has settled the bar's one underline is under that race.
 */
private fun Startup.swipe(card: RacingCardView, dx: Float, pageData: String) {
    assertNotNull(await { Unit.takeIf { card.slideState.animation == null && find<RacingNavBar2>()?.alpha == 1f } })
    drag(card.webView!!, 0f, dx * card.webView!!.width)
    assertEquals(address(pageData), card.webView!!.currentURL)
    assertNotNull(await { Unit.takeIf { card.slideState.animation == null } })
    val race = views(find<RacesNavBar>()!!).filterIsInstance<NavBarItem>().single { it.pageData == pageData } as View
    val left = { view: View -> IntArray(2).also { view.getLocationInWindow(it) }[0] }
    // The bar may mark the race only after the card has settled.
    assertNotNull(await { views(find<RacesNavBar>()!!).filterIsInstance<RacesNavBar.Underline>().singleOrNull { it.visible }?.takeIf { left(it) - left(race) in 0 until race.width } })
}

/**
 * The closed switcher covers no more of the page than its top margin; a finger on its title opens its body, a finger
 * on the body's item that opens [pageData] sends the card's web view there.
 */
private fun Startup.pickInBody(card: RacingCardView, pageData: String) {
    val panel = find<RacingSwitcherPanel>()!!
    assertTrue(panel.windowY() + panel.height <= card.webView!!.windowY() + 59.5f * panel.resources.displayMetrics.density)
    finger(panel.children.filterIsInstance<LabelView>().first())
    finger(await { views(panel).filterIsInstance<SwitchItem>().firstOrNull { it.pageData == pageData } } as View)
    assertEquals(address(pageData), card.webView!!.currentURL)
}

/** Races ("rh"): the two-line races bar and the races row (RaceSwitcherPanel); picking a race in either opens it. */
@RunWith(RobolectricTestRunner::class)
class RacesCardTest {
    private val start = Startup()
    @After fun stop() = start.server.stop()

    @Test
    fun racesBarAndRowOpenTheRacePicked() {
        val card = start.racingCard("#AC#B2#C101#D1#E5#F2#")
        start.pickInBar<RacesNavBar2>(card, "#AC#B2#C101#D1#E6#F2#")
        assertNotNull(start.find<RaceSwitcherPanel>())
        start.pickInBody(card, "#AC#B2#C106#D1#E31#F2#")
        // Back steps back through the races picked, one at a time, then closes the card.
        val back = { assertTrue(ViewStateRegistry.dispatchBackPress()); start.await(1000) { null } }
        back()
        assertEquals(address("#AC#B2#C101#D1#E6#F2#"), card.webView!!.currentURL)
        back()
        assertEquals(address("#AC#B2#C101#D1#E5#F2#"), card.webView!!.currentURL)
        back()
        assertNotNull(start.await { Unit.takeIf { start.find<HomeCard>()!!.topCard == null } })
    }
}

/** Top races ("rg"): the top races bar and the RaceSwitcher row; picking a race in either opens it. */
@RunWith(RobolectricTestRunner::class)
class TopRacesCardTest {
    private val start = Startup()
    @After fun stop() = start.server.stop()

    @Test
    fun topRacesBarAndRowOpenTheRacePicked() {
        val card = start.racingCard("#AC#B2#C102#D1#E7#F2#")
        start.pickInBar<TopRacesNavBar>(card, "#AC#B2#C102#D1#E8#F2#")
        assertNotNull(start.find<RaceSwitcher>())
        start.pickInBody(card, "#AC#B2#C102#D2#E9#F2#")
    }
}

/** Meetings ("ri/rq/rr/rdu"): swipes among the meeting's races; the meeting's races bar; the meetings body (rdu) a RaceSwitcherView a meeting, its heading and its row's items opening their pages. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MeetingsCardTest {
    private val start = Startup()
    @After fun stop() = start.server.stop()

    @Test
    fun meetingBarOpensARaceAndTheBodyAMeeting() {
        val card = start.racingCard("#AC#B2#C104#D1#E11#F2#")
        // A swipe goes to the race beside it in the bar, and the bar marks it; past the last race, or the first, it stays.
        listOf(-0.75f to "E12", -0.75f to "E13", -0.75f to "E13", 0.75f to "E12", 0.75f to "E11", 0.75f to "E11").forEach { (dx, race) ->
            start.swipe(card, dx, "#AC#B2#C104#D1#$race#F2#")
        }
        start.pickInBar<RacesNavBar>(card, "#AC#B2#C104#D1#E13#F2#")
        // Each meeting's row shows its items: a finger on York's opens its page, on its heading the meeting's.
        start.pickInBody(card, "#AC#B2#C104#D2#E21#F2#")
        start.finger(start.find<RacingSwitcherPanel>()!!.children.filterIsInstance<LabelView>().first())
        val meetings = start.await { start.find<SwitcherStemPanel>()?.children?.filterIsInstance<RaceSwitcherView>()?.takeIf { it.size == 2 } }!!
        start.finger(start.views(meetings[1]).filterIsInstance<UnderlinedLabel>().single { it.text == "York" })
        assertEquals(address("#AC#B2#C104#D2#"), card.webView!!.currentURL)
    }
}

/** Next off (a C171 page: title and menu, no bar): a finger on the title opens the menu (below it), on its next-off row opens the race; back steps back. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class NextOffCardTest {
    private val start = Startup()
    @After fun stop() = start.server.stop()

    @Test
    fun nextOffRowInTheMenuOpensTheNextRaceAndBackStepsBack() {
        val card = start.racingCard("#AC#B2#C171#D1#E9#F2#")
        // The card hears the web view it holds (its page's render end, its moves).
        assertTrue(card in card.webView!!.delegates)
        start.finger(start.await { start.find<RacingSwitcherPanel>()?.children?.filterIsInstance<LabelView>()?.firstOrNull { it.text == "14:00 Ascot" } }!!)
        val nextOff = start.await { start.find<RaceSwitcherView2>()?.takeIf { it.visible } }!!
        assertNotNull(start.showing("Next off"))
        start.finger(nextOff)
        assertEquals(address("#AC#B2#C101#D1#E5#F2#"), card.webView!!.currentURL)
        // A move in the card's page, then back: to the page before it, to the page before the pick, then the card closes.
        card.webView!!.pageGoesTo(address("#AC#B2#C101#D1#E6#F2#"))
        val back = { assertTrue(ViewStateRegistry.dispatchBackPress()); start.await(1000) { null } }
        listOf("#AC#B2#C101#D1#E5#F2#", "#AC#B2#C171#D1#E9#F2#").forEach { back(); assertEquals(address(it), card.webView!!.currentURL) }
        back()
        assertNotNull(start.await { Unit.takeIf { start.find<HomeCard>()!!.topCard == null } })
    }
}
