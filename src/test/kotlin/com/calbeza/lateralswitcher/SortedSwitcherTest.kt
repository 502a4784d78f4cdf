package com.calbeza.lateralswitcher

import com.calbeza.cardstack.EmptyCard
import com.calbeza.cardstack.SwipeTopics
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WebViewContainer
import com.calbeza.gen6.util.StringPreferenceKey
import com.calbeza.gen6.util.UserPreferences
import com.calbeza.mainmodule.HomeCard
import com.calbeza.pushnotificationslib.post
import com.calbeza.startupmodule.Startup
import com.calbeza.startupmodule.pageGoesTo
import com.calbeza.startupmodule.reloaded
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** From the app's start, connected to the push server: the home page, reloaded, subscribes [topic]. */
internal fun Startup.homePageSubscribing(topic: String): WebViewContainer {
    networkUp(); pageSendsWebsiteConfig(); pageSendsSportsConfiguration()
    val home = await { find<HomeCard>() }!!.webView
    // The app reloads the page once it has the page's configuration; the reloaded page sends it again.
    assertNotNull(await { Unit.takeIf { home.reloaded() } })
    pageSendsWebsiteConfig()
    pageSendsSportsConfiguration()
    home.post(NativeEvent.PublicPushSubscribe, """{"topic":"$topic","callback":"onPush"}""")
    return home
}

/** The same, with the user's sort order posted first (each job in its own class: the app's feeds and registries are process-wide). */
private fun Startup.homePageWith(sortOrder: String, topic: String): WebViewContainer {
    val home = homePageSubscribing(topic)
    home.post(NativeEvent.SortOrderChanged, sortOrder)
    assertNotNull(await { DataRegistry.stemStore.getStem(topic) })
    return home
}

@RunWith(RobolectricTestRunner::class)
class SortedOverviewSwitcherTest {
    private val start = Startup()
    @After fun stop() = start.server.stop()

    @Test
    fun overviewCardSwitcherFollowsTheChosenStat() {
        val home = start.homePageWith("""[{"classification":1,"orderType":"special","orderName":"Goals","order":"TotalGoals","ascending":false}]""", "OVStats_1_3")
        // A fixture's card ("OV" topic): its switcher lists the fixtures most goals first, whatever the topic's order.
        home.pageGoesTo(start.server.httpUrl() + "#/AC/B1/E1/+OC;ID=OC1;IT=OVE1C1;|")
        val switcher = start.await { start.find<SortableLateralSwitcher2>()?.takeIf { it.activeItemInstance != null } }!!
        val card = start.find<EmptyCard>()!!
        assertEquals(SwipeTopics("OVE3C1", "OVE1C1", null), card.swipeTopics)
        assertNotNull(start.await { Unit.takeIf { card.slideState.animation == null && card.slideState.dragDistance == 1f } })
        // A finger on the title opens the menu: the fixtures' scoreboards, all shown, the card's own active, near the
        // top; a finger's drag down brings the first into view, and a finger on it loads its page.
        start.finger(switcher.cardTitleCont)
        val rows = start.await { switcher.menu.children.filterIsInstance<LateralSwitcher3>().takeIf { it.size == 3 && it.all { row -> row.alpha == 1f } } }!!
        assertEquals(listOf("OVE2C1", "OVE3C1", "OVE1C1"), rows.map { it.stem?.data?.get(HashedValue.idKey) })
        assertEquals(rows[2], switcher.activeItemInstance)
        start.drag(rows[2], 400f)
        assertTrue(rows[0].windowY() >= switcher.menuScroll.windowY())
        start.finger(rows[0])
        assertEquals("/AC/B1/E2/", shadowOf(home.webview).lastLoadedUrl!!.substringAfter("#"))
        // Opened again after the pick, and again after a second (the current row, at the top), the menu lists each
        // fixture once, in the stat's order.
        repeat(2) {
            start.finger(switcher.cardTitleCont)
            val again = start.await { switcher.menu.children.filterIsInstance<LateralSwitcher3>().takeIf { it.isNotEmpty() && it.all { row -> row.alpha == 1f } } }!!
            assertEquals(listOf("OVE2C1", "OVE3C1", "OVE1C1"), again.map { it.stem?.data?.get(HashedValue.idKey) })
            start.finger(again[0])
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class SortedFavouritesSwitcherTest {
    private val start = Startup()
    @After fun stop() = start.server.stop()

    @Test
    fun favouritesCardSwitcherListsTheFavouritesFirst() {
        val home = start.homePageWith("""[{"classification":1,"orderType":"special","orderName":"Goals","order":"TotalGoals","ascending":true}]""", "OVFavourites_1_8")
        // Favourites set on the page: two competitions, and a fixture of a third.
        home.post(NativeEvent.FavouritesChanged, """{"type":"ipco","faves":["11C1~1","12C1~1"]}""")
        home.post(NativeEvent.FavouritesChanged, """{"type":"ipfi","faves":["E13~1"]}""")
        assertNotNull(start.await { UserPreferences.userPrefs?.getString(StringPreferenceKey.FAVOURITED_FIXTRUE.value, null) })
        // A favourites card ("FA" topic) on a page of the fixture's competition: a finger on the title opens its
        // menu, the favourite competitions, then the favourite fixture's (the page's, active, near the top), and no other.
        home.pageGoesTo(start.server.httpUrl() + "#/LS/B1/C13/+OC;ID=OC1;IT=FAC1;|")
        val switcher = start.await { start.find<SortableLateralSwitcher>()?.takeIf { it.staticItemInstance != null } }!!
        val card = start.find<EmptyCard>()!!
        assertNotNull(start.await { Unit.takeIf { card.slideState.animation == null && card.slideState.dragDistance == 1f } })
        start.finger(switcher.staticItemInstance as ValidatedLayout)
        val rows = start.await { switcher.menu.children.filterIsInstance<FavouriteItemView>().takeIf { it.isNotEmpty() && it.all { row -> row.alpha == 1f } } }!!
        assertEquals(listOf("Premier League", "Championship", "Upton v Downton"), rows.map { it.text })
        assertEquals(listOf("11C1_1_8", "12C1_1_8", "13C1_1_8"), rows.map { it.stem?.data?.get(HashedValue.idKey) })
        assertEquals(rows[2], switcher.activeItemInstance)
        // A finger's drag down brings the first into view; a finger on it loads its page; the card then swipes among
        // the favourites.
        start.drag(rows[2], 400f)
        assertTrue(rows[0].windowY() >= switcher.menuScroll.windowY())
        start.finger(rows[0])
        assertEquals("/AC/C11/", shadowOf(home.webview).lastLoadedUrl!!.substringAfter("#"))
        assertEquals(SwipeTopics(null, "11C1_1_8", "12C1_1_8"), card.swipeTopics)
    }
}
