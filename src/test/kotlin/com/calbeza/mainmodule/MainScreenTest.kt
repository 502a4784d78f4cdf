package com.calbeza.mainmodule

import android.os.Looper
import backpress.ViewStateRegistry
import com.calbeza.cardstack.WebCard
import com.calbeza.gen6.navigation.NavigationContent
import com.calbeza.gen6.ui.AndroidMessageHandlers
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.gen6.util.startStandIn
import com.calbeza.sportsbook.AppDelegate
import com.calbeza.tabbarmodule.TabBar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.Socket
import java.net.URL
import java.time.Duration
import org.robolectric.shadows.ShadowChoreographer

/** The main screen joined as SplashView joins it, against the stand-in; each job in its own class (fresh process). */
internal class Main {
    val server = startStandIn()

    fun tearDown() {
        stopServer()
        server.stop()
    }

    // Bounded: the screen's frame ticks keep posting the next frame (the clock moves on with each).
    fun idle() = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20) }

    /** The main screen joined as SplashView joins it (a child of the activity's layout), its home page loaded. */
    fun mainScreen(): Pair<MainScreen, HomeCard> {
        ShadowChoreographer.setPaused(true) // the splash spinner posts frames without end
        val activity = Robolectric.buildActivity(AppDelegate::class.java).setup().get()
        val screen = MainScreen(activity)
        LayoutContainer(activity).also { activity.setContentView(it) }.appendChild(screen)
        idle()
        val home = screen.children.first { it is HomeCard } as HomeCard
        // What the home page's script does: it posts the sports configuration it loaded, then its render end.
        post(home, NativeEvent.SportsConfig, URL("${server.httpUrl()}/defaultapi/sports-configuration").readText())
        post(home, NativeEvent.PageRenderEnd, "")
        return screen to home
    }

    fun post(home: HomeCard, event: NativeEvent, message: String) {
        (shadowOf(home.webView.webview).getJavascriptInterface("androidMessageHandlers") as AndroidMessageHandlers)
            .postMessage(event.eventName, message)
        idle()
    }
}

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val main = Main()

    @After
    fun tearDown() = main.tearDown()

    @Test
    fun tabBarFromTheSportsConfigurationSwitchesTabsAndBackReturnsHome() {
        val (screen, _) = main.mainScreen()
        // The in-app proxy (the app's own port) listens before the tab cards load their pages.
        Socket(InetAddress.getLoopbackAddress(), 4365).close()
        assertTrue(screen.children.any { it is TabBar })

        screen.openTab(NavigationContent.SPORTS, "/AS/B1/")
        main.idle()
        assertTrue(screen.children.any { it is SportsMenuCard })
        assertTrue(screen.children.none { it is HomeCard })

        // Back goes to the newest card stack first (the sports page's own history), then through the tab history.
        var presses = 0
        while (screen.children.none { it is HomeCard } && presses++ < 3) {
            assertTrue(ViewStateRegistry.dispatchBackPress())
            main.idle()
        }
        assertTrue(screen.children.any { it is HomeCard })
    }
}

@RunWith(RobolectricTestRunner::class)
class MainScreenCardTest {
    private val main = Main()

    @After
    fun tearDown() = main.tearDown()

    @Test
    fun pageMessageOpensACardAndBackClosesIt() {
        val (_, home) = main.mainScreen()
        val url = main.server.httpUrl() + "/sports/news"
        // The page asks for an external card through the JS bridge; the main screen opens it on the home tab.
        main.post(home, NativeEvent.OpenExternalCard, url)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(url, shadowOf((home.topCard as WebCard).webView!!.webview).lastLoadedUrl)

        assertTrue(ViewStateRegistry.dispatchBackPress())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        home.webView.dispatchEvent(NativeEvent.PageRenderEnd, "", byteArrayOf())
        main.idle()
        assertNull(home.topCard)
    }
}

