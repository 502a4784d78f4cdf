package com.calbeza.atozmenumodule

import android.view.MotionEvent
import backpress.ViewStateRegistry
import com.calbeza.cardstack.BetslipWebView
import com.calbeza.gen6.data.ClassificationPreferences
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.navigation.NavigationContent
import com.calbeza.gen6.util.StringPreferenceKey
import com.calbeza.gen6.util.UserPreferences
import com.calbeza.mainmodule.MainScreen
import com.calbeza.startupmodule.Startup
import com.calbeza.startupmodule.mainScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The A-Z menu on the sports tab, from the app's start; one class a job (fresh process each). */
abstract class OnSportsTab(before: () -> Unit = {}) {
    internal val start: Startup
    internal val screen: MainScreen
    init { before(); start = Startup(); screen = start.mainScreen(NavigationContent.SPORTS, "/AS/B1/") }
    @After fun stop() = start.server.stop()

    internal fun row(text: String, popular: Boolean = false) = start.await {
        start.views(screen).filterIsInstance<ClassificationItem>().firstOrNull { it.isPopular == popular && it.label.text == text }
    }!!
}

@RunWith(RobolectricTestRunner::class)
class AtoZMenuTest : OnSportsTab() {
    @Test
    fun sportsTabListsTheSportsExpandsAGroupAndOpensThePagePicked() {
        // The list from #AL#: a row a sport, the group's rows inside it.
        val group = start.await { start.views(screen).filterIsInstance<AtoZMenu>().singleOrNull() }!!
        start.tap(group.button)
        assertNotNull(start.await { Unit.takeIf { group.open } })

        // Picking a row of the group opens its page in the card's web view and counts the sport.
        start.tap(row("US Racing"))
        val web = start.find<BetslipWebView>()!!
        assertNotNull(start.await { shadowOf(web.webview).lastLoadedUrl?.takeIf { it.endsWith("#/AS/B2/R2/") } })
        assertEquals(1, ClassificationPreferences.loadPopularClassifications()["B2R2"])
    }
}

/** A returning user's use counts (FREQUENTLY_VISITED): the popular section lists the most used sport first. */
@RunWith(RobolectricTestRunner::class)
class PopularSportsTest : OnSportsTab({
    UserPreferences.putStringPref(StringPreferenceKey.FREQUENTLY_VISITED, """{"B13":1,"B18":3}""")
}) {
    @Test
    fun popularSportsOrderedByUse() {
        val popular = start.await { start.find<PopularSectionView>()?.children?.filterIsInstance<ClassificationItem>()?.takeIf { it.size == 2 } }!!
        assertEquals(listOf("Basketball", "Tennis"), popular.map { it.label.text })
    }
}

/** A long press on a sport favourites it: kept under FAVORITED_CLASSIFICATIONS, moved to the top of the list. */
@RunWith(RobolectricTestRunner::class)
class FavouriteSportTest : OnSportsTab() {
    @Test
    fun longPressFavouritesTheSport() {
        val tennis = row("Tennis")
        tennis.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        assertNotNull(start.await { ClassificationPreferences.loadFavouriteClassifications().takeIf { it == listOf("B13") } })
        val list = start.find<AtoZMenuView>()!!
        assertNotNull(start.await { Unit.takeIf { list.children.filterIsInstance<ClassificationItem>().first() == tennis } })
    }
}

/** Back after picking a sport closes the sport's card: the menu expands again over the page. */
@RunWith(RobolectricTestRunner::class)
class AtoZBackTest : OnSportsTab() {
    @Test
    fun backClosesTheMenuCard() {
        start.tap(row("Tennis"))
        val menu = start.find<AtoZMenuView2>()!!
        assertNotNull(start.await { Unit.takeIf { menu.contracted } })
        // The sport's page finishes loading in the card's web view.
        val web = start.find<BetslipWebView>()!!.webview
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        assertTrue(ViewStateRegistry.dispatchBackPress())
        assertNotNull(start.await { Unit.takeIf { !menu.contracted } })
    }
}
