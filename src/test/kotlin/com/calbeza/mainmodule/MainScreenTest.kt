package com.calbeza.mainmodule

import com.calbeza.gen6.navigation.NavigationContent
import com.calbeza.mainmodule.tabs.mybets.MyBetsCard
import com.calbeza.startupmodule.Startup
import com.calbeza.startupmodule.mainScreen
import com.calbeza.tabbarmodule.TabBar
import java.net.URL
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
