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
        assertEquals(SwipeTopics("OVE3C1", "OVE1C1", null), start.find<EmptyCard>()!!.swipeTopics)
        // A tap on the title opens the menu: the fixtures' scoreboards, all shown, the card's own active; a pick loads its page.
        start.tap(switcher.cardTitleCont)
        val rows = start.await { switcher.menu.children.filterIsInstance<LateralSwitcher3>().takeIf { it.size == 3 && it.all { row -> row.alpha == 1f } } }!!
        assertEquals(listOf("OVE2C1", "OVE3C1", "OVE1C1"), rows.map { it.stem?.data?.get(HashedValue.idKey) })
        assertEquals(rows[2], switcher.activeItemInstance)
        start.tap(rows[1])
        assertEquals("/AC/B1/E3/", shadowOf(home.webview).lastLoadedUrl!!.substringAfter("#"))
    }
}

@RunWith(RobolectricTestRunner::class)
class SortedFavouritesSwitcherTest {
    private val start = Startup()
    @After fun stop() = start.server.stop()

    @Test
    fun favouritesCardSwitcherListsTheFavouritesFirst() {
        val home = start.homePageWith("""[{"classification":1,"orderType":"special","orderName":"Goals","order":"TotalGoals","ascending":true}]""", "OVFavourites_1_8")
        // Favourites set on the page: a competition, and a fixture of another competition.
        home.post(NativeEvent.FavouritesChanged, """{"type":"ipco","faves":["11C1~1"]}""")
        home.post(NativeEvent.FavouritesChanged, """{"type":"ipfi","faves":["E13~1"]}""")
        assertNotNull(start.await { UserPreferences.userPrefs?.getString(StringPreferenceKey.FAVOURITED_FIXTRUE.value, null) })
        // A favourites card ("FA" topic) on a page of the favourite competition: a tap on the title opens its
        // menu, the favourite competition (the page's, active), then the favourite fixture's, and no other.
        home.pageGoesTo(start.server.httpUrl() + "#/LS/B1/+OC;ID=OC1;IT=FAC1;|")
        val switcher = start.await { start.find<SortableLateralSwitcher>()?.takeIf { it.staticItemInstance != null } }!!
        start.tap(switcher.staticItemInstance as ValidatedLayout)
        val rows = start.await { switcher.menu.children.filterIsInstance<FavouriteItemView>().takeIf { it.isNotEmpty() && it.all { row -> row.alpha == 1f } } }!!
        assertEquals(listOf("Premier League", "Upton v Downton"), rows.map { it.text })
        assertEquals(listOf("11C1_1_8", "13C1_1_8"), rows.map { it.stem?.data?.get(HashedValue.idKey) })
        assertEquals(rows[0], switcher.activeItemInstance)
        // A pick loads its page; the card then swipes among the favourites.
        start.tap(rows[1])
        assertEquals("/AC/C13/", shadowOf(home.webview).lastLoadedUrl!!.substringAfter("#"))
        assertEquals(SwipeTopics("11C1_1_8", "13C1_1_8", null), start.find<EmptyCard>()!!.swipeTopics)
    }
}
