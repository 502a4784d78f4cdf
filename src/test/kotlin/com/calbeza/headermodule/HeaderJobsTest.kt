package com.calbeza.headermodule

import android.app.Application
import android.os.Looper
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.net.awaitOnMain
import com.calbeza.gen6.ui.LabelView
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.LayoutItem
import com.calbeza.gen6.util.logIn
import com.calbeza.gen6.util.logOut
import com.calbeza.gen6.util.startStandIn
import com.calbeza.gen6.util.useStandInCookies
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.StandInServer

/** The account header: logged-out buttons, and the logged-in header with the balance pulled from the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HeaderJobsTest {
    private lateinit var server: StandInServer

    @Before fun setUp() {
        server = startStandIn()
        useStandInCookies(server)
    }

    @After fun tearDown() {
        server.stop()
        logOut()
    }

    private fun attachHeader(): LoginHeaderView {
        val context = RuntimeEnvironment.getApplication()
        val header = LoginHeaderView(context)
        LayoutContainer(context).appendChild(header)
        shadowOf(Looper.getMainLooper()).idle()
        return header
    }

    private fun labels(item: LayoutItem): List<LabelView> =
        item.children.flatMap { labels(it) } + listOfNotNull(item as? LabelView)

    @Test
    fun loggedOutHeaderOffersLogin() {
        assertTrue(attachHeader().children.single() is HeaderView2)
    }

    @Test
    fun loggedInHeaderShowsTheBalance() {
        logIn(server)
        val loggedIn = attachHeader().children.single()
        assertTrue(loggedIn is HeaderView)
        DataRegistry.user.balanceData.refresh()
        assertNotNull(awaitOnMain(15_000) { labels(loggedIn).firstOrNull { it.text == "125.50" } })
    }
}
