package com.calbeza.mainmodule

import android.net.ConnectivityManager
import android.view.View
import com.calbeza.gen6.navigation.NavigationContent
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.headermodule.CloseIconView
import com.calbeza.headermodule.HeaderContainer
import com.calbeza.headermodule.HeaderInfoButton
import com.calbeza.headermodule.HeaderView
import com.calbeza.headermodule.awaitView
import com.calbeza.headermodule.startApp
import com.calbeza.mainmodule.tabs.mybets.MyBetsCard
import com.calbeza.quickdepositmodule.QuickDepositModule
import com.calbeza.startupmodule.Startup
import com.calbeza.startupmodule.mainScreen
import com.calbeza.tabbarmodule.TabBar
import java.net.URL
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/** The main screen with its tab bar; each tab shows its card stack. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val start = Startup()
    @After fun stop() = start.server.stop()

    @Test
    fun tabBarAndEachTabsCardStack() {
        val screen = start.mainScreen()
        assertNotNull(start.await { screen.children.firstOrNull { it is TabBar } })
        listOf(Triple(NavigationContent.SPORTS, "/AS/B1/", SportsMenuCard::class), Triple(NavigationContent.INPLAY, "/IP/B1/", OverviewCard::class),
            Triple(NavigationContent.MYBETS, "/MB/", MyBetsCard::class), Triple(NavigationContent.SEARCH, "/AX/", SiteSearchCard::class),
            Triple(NavigationContent.HOME, "/HO/", HomeCard::class)).forEach { (tab, pageData, stack) ->
            screen.openTab(tab, pageData)
            assertNotNull(tab.name, start.await { screen.children.firstOrNull { stack.isInstance(it) } })
        }
    }
}

/** The network drops and comes back while the sports tab shows: the screen reloads to the home tab, back in its place. */
@RunWith(RobolectricTestRunner::class)
class NetworkReturnReloadTest {
    private val start = Startup()
    @After fun stop() = start.server.stop()

    @Test
    fun homeTabShowsInItsPlaceAfterTheReload() {
        val screen = start.mainScreen()
        val home = start.await { start.find<HomeCard>() }!!
        val homeY = home.y
        screen.openTab(NavigationContent.SPORTS, "/AS/B1/")
        assertNotNull(start.await { screen.children.firstOrNull { it is SportsMenuCard } })
        val network = ShadowNetwork.newInstance(1)
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)).networkCallbacks
            .forEach { it.onLost(network); it.onAvailable(network) }
        // The home tab waits off the screen until its page has reloaded.
        assertNotNull(start.await(15_000) { Unit.takeIf { home.y > screen.height } })
        start.pageSendsSportsConfiguration()
        assertNotNull(start.await { Unit.takeIf { home.y == homeY } })
    }
}

/** The in-app proxy, started with the main screen, serves the cards' pages from the app's domain. */
@RunWith(RobolectricTestRunner::class)
class InAppProxyTest {
    private val start = Startup()
    @After fun stop() = start.server.stop()

    @Test
    fun proxyServesPagesFromTheStandIn() {
        start.mainScreen()
        val page = AtomicReference<String>()
        thread { page.set(URL("http://localhost:4365/appconfigapi/gen6/android/1/customurls/").readText()) }
        assertTrue(start.await { page.get() }!!.startsWith("{\"flags\""))
    }
}

/**
 * The popup layer lies over the cards, under the header, as large as the main screen: quick deposit opens in it,
 * its close takes it out, and the info popup then shows (it queued behind a closed popup).
 */
@RunWith(RobolectricTestRunner::class)
class PopupLayerTest {
    private val start = startApp(loggedIn = true)
    @After fun stop() = start.server.stop()

    @Test
    fun popupOpenedClosedThenAnotherShows() {
        val header = start.awaitView<HeaderView>()!!
        start.tap(header.children.filterIsInstance<ContextualView>().first())
        val deposit = start.await { start.find<QuickDepositModule>()?.takeIf { it.isAttachedToWindow } }!!
        val screen = start.find<MainScreen>()!!
        val layer = screen.getChildAt(screen.indexOfChild(start.find<HeaderContainer>()) - 1)
        assertTrue(generateSequence(deposit.parent as View) { it.parent as? View }.contains(layer))
        assertEquals(screen.width to screen.height, (deposit.parent as ValidatedLayout).run { width to height })

        start.tap(header.children.filterIsInstance<CloseIconView>().first())
        assertNotNull(start.await { Unit.takeIf { !deposit.isAttachedToWindow } })
        start.tap(start.find<HeaderInfoButton>()!!)
        assertNotNull(start.awaitView<HeaderInfoButton.InfoPopup>())
    }
}
