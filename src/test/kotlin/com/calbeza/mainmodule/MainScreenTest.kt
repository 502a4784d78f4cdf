package com.calbeza.mainmodule

import android.os.Looper
import backpress.ViewStateRegistry
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.navigation.NavigationContent
import com.calbeza.gen6.util.startStandIn
import com.calbeza.sportsbook.AppDelegate
import com.calbeza.tabbarmodule.TabBar
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    @After
    fun tearDown() = stopServer()

    private fun idle() = repeat(5) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }

    @Test
    fun mainScreenShowsTabBarSwitchesTabsAndBackReturnsHome() {
        val server = startStandIn()
        val activity = Robolectric.buildActivity(AppDelegate::class.java).setup().get()
        val screen = MainScreen(activity)
        activity.setContentView(screen)
        idle()

        // The in-app proxy listens before the tab cards load their pages.
        Socket(InetAddress.getLoopbackAddress(), 4365).close()

        // The sports configuration from the stand-in builds the tab bar and header.
        DataRegistry.sportsConfig.reload()
        val end = System.currentTimeMillis() + 5000
        while (screen.children.none { it is TabBar } && System.currentTimeMillis() < end) idle()
        assertTrue(screen.children.any { it is TabBar })
        assertTrue(screen.children.any { it is HomeCard })

        screen.openTab(NavigationContent.SPORTS, "/AS/B1/")
        idle()
        assertTrue(screen.children.any { it is SportsMenuCard })
        assertTrue(screen.children.none { it is HomeCard })

        // No card is open on the sports tab, so back steps back through the tab history.
        assertTrue(ViewStateRegistry.dispatchBackPress())
        idle()
        assertTrue(screen.children.any { it is HomeCard })
        server.stop()
    }
}
