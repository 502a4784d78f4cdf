package com.calbeza.headermodule

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.navigation.NavigationListener
import com.calbeza.gen6.navigation.Navigator
import com.calbeza.gen6.ui.LabelView
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.TapEvent
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.util.DateFormats
import com.calbeza.gen6.util.logIn
import com.calbeza.gen6.util.logOut
import com.calbeza.gen6.util.startStandIn
import com.calbeza.gen6.util.useStandInCookies
import com.calbeza.loginmodule.LoginView
import com.calbeza.mainmodule.MainScreen
import com.calbeza.membersmenumodule.MembersMenuModule
import com.calbeza.sportsbook.AppDelegate
import com.calbeza.startupmodule.Startup
import java.net.URL
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import standin.StandInServer

/**
 * The app as MainScreenTest starts it, until startupmodule.Startup reaches the main screen: the launcher
 * activity, the main screen in it, its sports configuration from the stand-in. The account jobs start
 * from the header the main screen's home card holds.
 */
internal class AccountStart(loggedIn: Boolean = false) {
    val server: StandInServer = startStandIn()
    val activity: AppDelegate

    init {
        useStandInCookies(server)
        if (loggedIn) logIn(server) else logOut()
        // The host installs the app (not from a store); the payment checks ask the package manager who installed it.
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, null, null)
        ShadowChoreographer.setPaused(true) // the splash spinner posts frames without end
        activity = Robolectric.buildActivity(AppDelegate::class.java).setup().get()
        // The window root is created as SplashView is once it is in the window (MainScreen's children
        // are built when it joins a parent).
        activity.setContentView(MainScreen(activity).also { it.onAttachedToParent() })
        pageSendsSportsConfiguration()
    }

    /** What the home page's script does on each load (as in Startup): it posts the sports configuration it loaded. */
    fun pageSendsSportsConfiguration() {
        val json = URL("${server.httpUrl()}/defaultapi/sports-configuration").readText()
        await { views().filterIsInstance<WebView>().takeIf { it.isNotEmpty() } }
        views().filterIsInstance<WebView>().forEach { web ->
            shadowOf(web).getJavascriptInterface("androidMessageHandlers")?.let {
                it.javaClass.getMethod("postMessage", String::class.java, String::class.java).invoke(it, NativeEvent.SportsConfig.eventName, json)
            }
        }
    }

    fun stop() {
        server.stop()
        logOut()
    }

    fun views(view: View = activity.window.decorView): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    inline fun <reified T : View> await(timeoutMs: Long = 10_000): T? = await(timeoutMs) { views().filterIsInstance<T>().firstOrNull() }

    /** The view the app marks with this content description (the app's own test tags: hlb, hob, unf, pwd, lmb). */
    fun tagged(tag: String): View? = await { views().firstOrNull { it.contentDescription == tag } }

    fun texts(): List<String> = views().filterIsInstance<LabelView>().map { it.text }

    fun tap(view: View?) =
        (view as ValidatedLayout).tapHandler!!.invoke(TapEvent(Point2(0f, 0f), MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0)))

    /** Runs the main looper, moving its clock on (delays, tweens), until value() gives non-null. */
    fun <T> await(timeoutMs: Long = 10_000, value: () -> T?): T? {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            value()?.let { return it }
            Thread.sleep(5)
        }
        return null
    }
}

/** The app from its start (startupmodule.Startup) to the main screen, logged in or out, against the stand-in. */
internal fun startApp(loggedIn: Boolean = false) = Startup().apply {
    if (loggedIn) logIn(server) else useStandInCookies(server)
    networkUp()
    pageSendsSportsConfiguration()
}

internal inline fun <reified T : View> Startup.awaitView(timeoutMs: Long = 10_000): T? = await(timeoutMs) { find<T>() }

/** The view the app marks with this content description (its own test tags: hlb, hob ...). */
internal fun Startup.tagged(tag: String) =
    await { views(activity.window.decorView).firstOrNull { it.contentDescription == tag } as? ValidatedLayout }

/** The pages the app navigates to from now on. */
internal fun navigations() = mutableListOf<String>().also { pages ->
    Navigator.addListener(object : NavigationListener {
        override fun onNavigated(pageData: String, flags: Int?) { pages += pageData }
    })
}

/** The logged-out header: its login button opens the login popup, then its join button opens account opening. */
@RunWith(RobolectricTestRunner::class)
class HeaderJobsTest {
    private val start = startApp()
    @After fun stop() = start.server.stop()

    @Test
    fun loggedOutHeaderOffersLoginThenJoin() {
        val pages = navigations()
        val header = start.awaitView<HeaderView2>()!!
        start.tap(start.tagged("hlb")!!)
        val login = start.awaitView<LoginView>()!!
        // The login slides out below the header (and the regulatory bar above it), so the header's join button shows.
        assertNotNull(start.await { Unit.takeIf { login.windowLocation.y >= header.windowLocation.y + header.height } })
        start.tap(start.find<HeaderJoinButton>()!!)
        assertNotNull(start.await { pages.firstOrNull { "/redirectionapi/router?pageid=1&" in it && it.endsWith("&pd=%23%2FOA%2F") } })
    }
}

/** The regulatory header bar from #HE#: session timer, clock (HeaderClockTest), info popup, link, and a 1 s hold that suspends the account. */
@RunWith(RobolectricTestRunner::class)
class RegulatoryHeaderTest {
    // The shipped header has no room for hold-to-suspend; this one has it too.
    private val start = Startup().apply {
        server.topics().insert("#HE#", "HE3", "CT;ID=HE4;SY=7;HS=/regulatoryapi/suspend;HU=holdtosuspend;TI=accountsuspended;PU=loggedout;OR=4;")
        logIn(server); networkUp(); pageSendsSportsConfiguration()
    }
    @After fun stop() = start.server.stop()

    @Test
    fun headerBarTimesTheSessionAndSuspendsTheAccountOnHold() {
        val pages = navigations()
        assertNotNull(start.await(15_000) { start.find<SessionTimeHeaderView>()?.text?.takeIf { Regex("\\d\\d:\\d\\d$").containsMatchIn(it) } })
        assertNotNull(start.find<FooterClockView>())
        start.tap(start.find<HeaderInfoButton>()!!)
        assertNotNull(start.awaitView<HeaderInfoButton.InfoPopup>())
        start.tap(start.find<HeaderInfoButton>()!!)
        assertNotNull(start.await { Unit.takeIf { start.find<HeaderInfoButton.InfoPopup>() == null } })
        assertNotNull(start.await { start.find<HeaderLinkView>()?.text?.takeIf { it.isNotEmpty() } })
        start.tap(start.find<HeaderLinkView>()!!)
        assertNotNull(start.await { pages.firstOrNull { it == start.server.httpUrl() + "/help" } })

        start.find<HeaderStemView.HoldButtonView>()!!.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        assertNotNull(start.await { start.server.records().firstOrNull { it.path == "/regulatoryapi/suspend" } })
        assertNotNull(start.awaitView<HeaderStemView.ContinueCardView>())
    }
}

/** The regulatory header's clock, laid out in the bar, shows the push server's time (its __time topic) once the home page gives the push connection. */
@RunWith(RobolectricTestRunner::class)
class HeaderClockTest {
    private val start = Startup()
    @After fun stop() = start.server.stop()

    @Test
    fun headerClockShowsThePushedServerTime() {
        logIn(start.server)
        start.networkUp()
        start.pageSendsWebsiteConfig()
        start.pageSendsSportsConfiguration()
        val clock = start.awaitView<FooterClockView>(15_000)!!
        // The label is redrawn when the minute of the server time changes: a time pushed at minute 0 shows a minute later.
        val shown = start.await(70_000) { start.views(clock).filterIsInstance<LabelView>().map { it.text }.firstOrNull { Regex("\\d:\\d\\d").containsMatchIn(it) } }!!
        assertTrue(shown.startsWith(DateFormats.formatTime(DataRegistry.util.serverTime!!)))
        assertTrue(clock.width > 0) // in the bar's row, beside the session timer
    }
}
