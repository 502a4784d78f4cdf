package com.calbeza.activitylimitmodule

import com.calbeza.gen6.cookies.CookieRepository
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.ui.NativeCallback
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.gen6.util.SESSION
import com.calbeza.gen6.util.logIn
import com.calbeza.gen6.util.logOut
import com.calbeza.mainmodule.HomeCard
import com.calbeza.betslipmodule.ScriptRecordingWebView
import com.calbeza.betslipmodule.calls
import com.calbeza.pushnotificationslib.post
import com.calbeza.pushnotificationslib.registerCallback
import com.calbeza.loginmodule.enterLogin
import com.calbeza.startupmodule.Startup
import com.calbeza.startupmodule.mainScreen
import com.calbeza.startupmodule.reloaded
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.URL

/** The customer's session from the app's start, logged in and connected to the push server, with the account's activity limits (flashvars) set on the stand-in. */
internal fun Startup.loggedInHome(vararg limits: Pair<String, String>): HomeCard {
    server.accounts().session(SESSION)!!.getAsJsonObject("flashvars").apply { limits.forEach { addProperty(it.first, it.second) } }
    logIn(server)
    networkUp()
    val home = await { find<HomeCard>() }!!
    pageSendsWebsiteConfig()
    pageSendsCustomersConfiguration(home)
    await { Unit.takeIf { home.webView.reloaded() } }
    home.webView.registerCallback(NativeCallback.ShowRealityCheck.callbackName)
    home.webView.registerCallback(NativeCallback.ShowInactivityAlert.callbackName)
    return home
}

/** The home page posts the customer's sports configuration, then its render end. */
private fun Startup.pageSendsCustomersConfiguration(home: HomeCard) {
    val config = URL("${server.httpUrl()}/defaultapi/sports-configuration").openConnection()
        .apply { setRequestProperty("Cookie", "pstk=$SESSION") }.getInputStream().readBytes()
    home.webView.post(NativeEvent.SportsConfig, String(config))
    await { DataRegistry.sportsConfig.parsed.takeIf { it } }
    home.webView.post(NativeEvent.PageRenderEnd, "")
}

/** Reality check: the alert due is sent to the home page, whose popup's page lets the customer continue. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptRecordingWebView::class])
class RealityCheckTest {
    private val start = Startup()
    @After fun stop() { start.server.stop(); logOut() }

    @Test
    fun alertShowsThePopupAndContinueKeepsTheSession() {
        val home = start.loggedInHome("ACTIVITY_LIMIT" to "3600", "ACTIVITY_LIMIT_TIMEOUT" to "3", "ACTIVITY_LIMIT_SESSION_LENGTH" to "3600")
        assertNotNull(start.await(15_000) { start.server.records().firstOrNull { it.query["action"] == "alert" } })
        assertNotNull(start.await { home.webView.calls(NativeCallback.ShowRealityCheck).firstOrNull() })

        home.webView.post(NativeEvent.RenderMembersActivityAlert, "${start.server.httpUrl()}/redirectionapi/router?pageid=60")
        val popup = start.await { start.find<MembersRealityCheckView>() }!!
        popup.webView.post(NativeEvent.Members, """{"message":"IFRAME_COMPLETE"}""")
        assertNotNull(start.await { start.server.records().firstOrNull { it.query["action"] == "continue" } })
        assertNotNull(start.await { Unit.takeIf { start.find<MembersRealityCheckView>() == null } })
        // The limits still hear of the customer's logout or inactivity.
        assertTrue(ActivityLimitController.getInstance() in DataRegistry.user.delegates)
    }
}

/** A login from the header during the session: the customer's configuration it brings sets the reality check. */
@RunWith(RobolectricTestRunner::class)
class HeaderLoginRealityCheckTest {
    private val start = Startup()
    @After fun stop() { start.server.stop(); logOut() }

    @Test
    fun headerLoginGetsItsRealityCheck() {
        start.server.accounts().session(SESSION)!!.getAsJsonObject("flashvars").apply {
            addProperty("ACTIVITY_LIMIT", "3600"); addProperty("ACTIVITY_LIMIT_TIMEOUT", "3"); addProperty("ACTIVITY_LIMIT_SESSION_LENGTH", "3600") }
        start.mainScreen()
        CookieRepository.instance.activeDomain = URL(start.server.httpUrl())
        start.enterLogin("tester1", "Secret12")
        assertNotNull(start.await(15_000) { DataRegistry.user.isLoggedIn.takeIf { it } })
        start.pageSendsCustomersConfiguration(start.find<HomeCard>()!!)
        assertNotNull(start.await(15_000) { start.server.records().firstOrNull { it.query["action"] == "alert" } })
    }
}
