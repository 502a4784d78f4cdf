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
import com.calbeza.tabbarmodule.SportsTab
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The A-Z menu on the sports tab, from the app's start; one class a job (fresh process each). */
abstract class OnSportsTab(before: () -> Unit = {}, byFinger: Boolean = false) {
    internal val start: Startup
    internal val screen: MainScreen
    init {
        before(); start = Startup()
        screen = if (byFinger) start.mainScreen().also { start.finger(start.await { start.find<SportsTab>() }!!) }
            else start.mainScreen(NavigationContent.SPORTS, "/AS/B1/")
    }
    @After fun stop() = start.server.stop()

    internal fun row(text: String, popular: Boolean = false) = start.await {
        start.views(screen).filterIsInstance<ClassificationItem>().firstOrNull { it.isPopular == popular && it.label.text == text }
    }!!
}

/** A returning user (one use count, so the popular section shows): the sports tab touched, as on a 360x640 phone. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AtoZMenuTest : OnSportsTab({ UserPreferences.putStringPref(StringPreferenceKey.FREQUENTLY_VISITED, """{"B18":1}""") }, byFinger = true) {
    @Test
    fun sportsTabListsTheSportsExpandsAGroupAndOpensThePagePicked() {
        // The full list from #AL# (a row a sport, the group's rows inside it) lies below the popular section:
        // a finger on one of its sports opens the sport's page in the card's web view.
        start.finger(row("Tennis"))
        val web = start.find<BetslipWebView>()!!.webview
        assertNotNull(start.await { shadowOf(web).lastLoadedUrl?.takeIf { it.endsWith("#/AS/B13/") } })
        // The first page shows the "Change sport" hint once, over the screen: a finger on it puts it away.
        start.finger(start.await { start.find<SpeechBubbleView>() }!!)
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        assertTrue(ViewStateRegistry.dispatchBackPress())
        val menu = start.find<AtoZMenuView2>()!!
        assertNotNull(start.await { Unit.takeIf { !menu.contracted && menu.scrollableContent.userInteractionEnabled } })

        // A finger on the group opens it: its rows slide in below its button (US Racing, the second, one row under it).
        val group = start.await { start.views(screen).filterIsInstance<AtoZMenu>().singleOrNull() }!!
        start.finger(group.button)
        val usRacing = row("US Racing")
        assertNotNull(start.await { usRacing.takeIf { it.windowLocation.y >= group.button.windowLocation.y + group.button.height + it.height } })

        // A finger on a row of the group opens its page and counts the sport.
        start.finger(usRacing)
        assertNotNull(start.await { shadowOf(web).lastLoadedUrl?.takeIf { it.endsWith("#/AS/B2/R2/") } })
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
