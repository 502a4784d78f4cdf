package com.calbeza.betslipmodule

import android.os.Looper
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.ui.AndroidMessageHandlers
import com.calbeza.gen6.ui.NativeCallback
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.gen6.ui.WebViewContainer
import com.calbeza.gen6.util.StringPreferenceKey
import com.calbeza.gen6.util.UserPreferences
import com.calbeza.gen6.util.SESSION
import com.calbeza.gen6.util.logIn
import com.calbeza.gen6.util.logOut
import com.calbeza.gen6.util.startStandIn
import com.calbeza.mainmodule.HomeCard
import com.calbeza.mainmodule.MainScreen
import com.calbeza.sportsbook.AppDelegate
import com.calbeza.tabbarmodule.TabBar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer
import java.net.URL
import java.time.Duration
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowChoreographer

/** Runs main-looper tasks a bounded number of times: logged in, the main screen lays out frame after frame, so idle() never ends. */
internal fun pump() {
    ShadowSystemClock.advanceBy(Duration.ofMillis(20))
    repeat(300) { shadowOf(Looper.getMainLooper()).runOneTask() }
}

internal fun <T> await(timeoutMs: Long = 15_000, value: () -> T?): T? {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        pump()
        value()?.let { return it }
        Thread.sleep(10)
    }
    return null
}

/** What a page's script does: a message to the app's handlers. */
internal fun post(view: WebViewContainer, event: NativeEvent, message: String) {
    (shadowOf(view.webview).getJavascriptInterface("androidMessageHandlers") as AndroidMessageHandlers)
        .postMessage(event.eventName, message)
    repeat(3) { pump(); Thread.sleep(20) }
}

/**
 * The main screen as the splash inserts it (the start does not reach it yet), and the sports
 * configuration (of the stand-in's customer, if logged in) posted by the home page as its script does.
 */
internal fun startMainScreen(server: StandInServer, loggedIn: Boolean = false): MainScreen {
    val app = RuntimeEnvironment.getApplication()
    // The host knows where the app was installed from (Robolectric has no entry for the app itself).
    shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, null, null)
    if (loggedIn) logIn(server)
    UserPreferences.putStringPref(StringPreferenceKey.LAST_DOMAIN, server.httpUrl())
    ShadowChoreographer.setPaused(true) // the splash spinner posts frames without end
    val activity = Robolectric.buildActivity(AppDelegate::class.java).setup().get()
    val screen = MainScreen(activity)
    activity.setContentView(screen)
    screen.onAttachedToParent()
    val home = await { screen.children.filterIsInstance<HomeCard>().firstOrNull() }!!.webView
    repeat(5) { pump(); Thread.sleep(20) }
    val config = URL("${server.httpUrl()}/defaultapi/sports-configuration").openConnection()
        .apply { if (loggedIn) setRequestProperty("Cookie", "pstk=$SESSION") }.getInputStream().readBytes()
    post(home, NativeEvent.SportsConfig, String(config))
    assertNotNull(await { screen.children.firstOrNull { it is TabBar } })
    return screen
}

/** The bet slip as the main screen joins it, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class BetSlipJobsTest {
    private val server = startStandIn()

    @After fun stop() { server.stop(); logOut() }

    private fun lastScript(view: WebViewContainer) = shadowOf(view.webview).lastEvaluatedJavascript

    @Test
    fun selectionAddedOnTheHomePageReachesTheSlip() {
        val screen = startMainScreen(server)
        val home = await { screen.children.filterIsInstance<HomeCard>().firstOrNull() }!!.webView
        val slip = DataRegistry.dataSource as BetSlipModule
        // The slip's page makes its method available, as its script does once loaded.
        post(slip.webView, NativeEvent.CallbackRegistration, NativeCallback.BetslipWebView_BetslipBetAdded.callbackName)

        post(home, NativeEvent.BetslipAddBet, """{"id":"S1"}""")
        assertEquals("""${NativeCallback.BetslipWebView_BetslipBetAdded.callbackName}("{\"id\":\"S1\"}")""", lastScript(slip.webView))
    }
}
