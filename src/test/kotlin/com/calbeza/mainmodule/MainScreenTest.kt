package com.calbeza.mainmodule

import backpress.ViewStateRegistry
import com.calbeza.cardstack.EmptyCard
import com.calbeza.gen6.navigation.NavigationContent
import com.calbeza.gen6.ui.NativeCallback
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.gen6.ui.WebViewContainer
import com.calbeza.mainmodule.tabs.mybets.MyBetsCard
import com.calbeza.pushnotificationslib.lastScript
import com.calbeza.pushnotificationslib.post
import com.calbeza.pushnotificationslib.registerCallback
import com.calbeza.sportsbook.SplashView
import com.calbeza.startupmodule.Startup
import com.calbeza.startupmodule.StartupScreen
import com.calbeza.tabbarmodule.TabBar
import java.net.URL
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** From the app's start to the splash's own main screen: the home page's sports configuration in, the startup screen gone. */
internal fun Startup.mainScreen(): MainScreen {
    networkUp()
    val screen = await { find<SplashView>()?.children?.filterIsInstance<MainScreen>()?.firstOrNull() }!!
    pageSendsSportsConfiguration()
    assertNotNull(await(15_000) { Unit.takeIf { find<StartupScreen>() == null } })
    return screen
}

/** The WebView's part (Robolectric loads nothing): the page (re)starts and finishes loading. */
internal fun WebViewContainer.pageLoads(url: String = webview.url!!) =
    shadowOf(webview).webViewClient.run { onPageStarted(webview, url, null); onPageFinished(webview, url) }

/** The page's script moves the page to another address (its hash), as the WebView reports it. */
internal fun WebViewContainer.pageGoesTo(url: String) = shadowOf(webview).webViewClient.onPageFinished(webview, url)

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

/** A page asks for a card (its address with "+OC;"): the card opens holding the tab's web view; back closes it. */
@RunWith(RobolectricTestRunner::class)
class MainScreenCardTest {
    private val start = Startup()
    @After fun stop() = start.server.stop()

    @Test
    fun pageOpensACardAndBackClosesIt() {
        start.mainScreen()
        val home = start.find<HomeCard>()!!
        home.webView.pageLoads()
        home.webView.pageGoesTo("http://localhost:4365/#/AS/B1/+OC;")
        val card = start.await { home.topCard as? EmptyCard }!!
        assertSame(home.webView, card.webView)

        assertTrue(ViewStateRegistry.dispatchBackPress())
        assertNotNull(start.await {
            home.webView.dispatchEvent(NativeEvent.PageRenderEnd, "", byteArrayOf())
            Unit.takeIf { home.topCard == null && card.parent == null }
        })
    }
}

/** The JS bridge both ways: the page's message reaches its native handler, whose call reaches the page. */
@RunWith(RobolectricTestRunner::class)
class BridgeRoundTripTest {
    private val start = Startup()
    @After fun stop() = start.server.stop()

    @Test
    fun pageMessageReachesItsHandlerAndItsCallReachesThePage() {
        start.mainScreen()
        val page = start.find<HomeCard>()!!.webView
        page.pageLoads()
        page.registerCallback(NativeCallback.OpenCard.callbackName)
        page.post(NativeEvent.OpenExternalCard, "#AS#B1#")
        assertNotNull(start.await { page.lastScript?.takeIf { it == NativeCallback.OpenCard.callbackName + "(\"#AS#B1#\")" } })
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
