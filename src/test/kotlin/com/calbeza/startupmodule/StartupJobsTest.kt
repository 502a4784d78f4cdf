package com.calbeza.startupmodule

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.test.platform.app.InstrumentationRegistry
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.navigation.NavigationContent
import com.calbeza.gen6.navigation.Navigator
import com.calbeza.gen6.ui.LabelView
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.TapEvent
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WebViewContainer
import com.calbeza.gen6.util.StringPreferenceKey
import com.calbeza.gen6.util.UserPreferences
import com.calbeza.mainmodule.HomeCard
import com.calbeza.mainmodule.MainScreen
import com.calbeza.sportsbook.AppDelegate
import com.calbeza.sportsbook.PermissionType
import com.calbeza.sportsbook.SplashView
import java.net.URL
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetwork
import standin.Endpoint
import standin.StandInServer

/**
 * The startup jobs from the launcher activity on, against the stand-in backend. Each job is its own
 * class, so it starts in a fresh process (the location manager, the sports configuration and the
 * network monitor are process-wide). The test plays the host (network, permission answer, location
 * fixes) and, where the app waits on its web page (Robolectric runs no page script), the page's
 * part: the messages its script posts to the app's message handlers (sports configuration, render end).
 */
internal class Startup(link: String? = null, granted: Boolean = true, site: String = "") {
    val server: StandInServer = StandInServer(StandInServer.defaultDataDir()).start()
    private val app = RuntimeEnvironment.getApplication()
    val activity: AppDelegate

    init {
        // A returning user: the domain of the last run (site: the country's address on the stand-in).
        UserPreferences.putStringPref(StringPreferenceKey.LAST_DOMAIN, server.httpUrl() + site)
        DataRegistry.config.domain = URL(server.httpUrl() + site)
        if (granted) shadowOf(app).grantPermissions(*location)
        // The splash spinner turns for as long as it shows: frames run only as await moves the clock,
        // or the activity's setup (which idles the looper) would never end.
        ShadowChoreographer.setPaused(true)
        // Installed outside the store (Robolectric knows no install source until one is set).
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, null, null)
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        link?.let { launch.putExtra("link", it) }
        activity = Robolectric.buildActivity(AppDelegate::class.java, launch).setup().get()
    }

    private val toldNetworkUp = mutableSetOf<ConnectivityManager.NetworkCallback>()

    /**
     * The device's network is up: each registered callback hears of it once, as Android tells it. Told again, the
     * app's monitor counts a second network and, on a wall-clock second, reloads the whole screen.
     */
    fun networkUp() = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
        .filter { toldNetworkUp.add(it) }.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }

    /** What the home page's script does: it posts the sports configuration it loaded, then its render end. */
    fun pageSendsSportsConfiguration() {
        val json = URL("${server.httpUrl()}/defaultapi/sports-configuration").readText()
        post(NativeEvent.SportsConfig, json)
        await { DataRegistry.sportsConfig.parsed.takeIf { it } }
        post(NativeEvent.PageRenderEnd, "")
    }

    /** The home page's website configuration, sent before its sports configuration: the push server's address. */
    fun pageSendsWebsiteConfig() {
        val push = "${URL(server.httpUrl()).host}:${server.pushPort()}:4"
        post(NativeEvent.WebsiteConfig, """{"CONNECTION_DETAILS":["$push:__time:app"],"PRIVATE_CONNECTION_DETAILS":["$push::app"]}""")
    }

    private fun post(event: NativeEvent, message: String) =
        await { views(activity.window.decorView).filterIsInstance<WebView>().takeIf { it.isNotEmpty() } }!!.forEach { web ->
            shadowOf(web).getJavascriptInterface("androidMessageHandlers")?.let {
                it.javaClass.getMethod("postMessage", String::class.java, String::class.java).invoke(it, event.eventName, message)
            }
        }

    /** The user answers the location permission dialogue. */
    fun grantLocation() {
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
        shadowOf(app).grantPermissions(*location)
        activity.onRequestPermissionsResult(PermissionType.GEOLOCATION.code, location,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
    }

    /**
     * Location providers on; with a position, every provider reports it, dated now (a request is answered
     * from a last fix younger than 10 s, else by the next one). The activity's location manager, which the
     * app asks, is another instance than the application's, with its own shadow: both get the fix.
     */
    fun fix(latitude: Double? = null, longitude: Double = 0.0) = listOf(app, activity).forEach { context ->
        val locations = shadowOf(context.getSystemService(LocationManager::class.java))
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { provider ->
            locations.setProviderEnabled(provider, true)
            latitude?.let { locations.simulateLocation(Location(provider).apply {
                this.latitude = it; this.longitude = longitude; time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() }) }
        }
    }

    fun tap(view: ValidatedLayout) =
        view.tapHandler!!.invoke(TapEvent(Point2(0f, 0f), MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0)))

    /** A finger on [view]: DOWN, then UP, at its centre on screen, sent through the activity's window. */
    fun finger(view: View) {
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val x = at[0] + view.width / 2f
        val y = at[1] + view.height / 2f
        val down = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), it, x, y, 0))
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** A finger's drag from [view]'s centre, [dy] pixels down (up when negative) and [dx] right: DOWN, ten MOVEs, a rest, UP. */
    fun drag(view: View, dy: Float, dx: Float = 0f) {
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val x = at[0] + view.width / 2f
        val y = at[1] + view.height / 2f
        val down = SystemClock.uptimeMillis()
        (0..11).forEach {
            val action = when (it) { 0 -> MotionEvent.ACTION_DOWN; 11 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down + it * 30 + (if (it == 11) 300 else 0), action, x + dx * minOf(it, 10) / 10, y + dy * minOf(it, 10) / 10, 0))
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    inline fun <reified T : View> find(): T? = views(activity.window.decorView).filterIsInstance<T>().firstOrNull()

    fun texts(): List<String> = views(activity.window.decorView).filterIsInstance<LabelView>().map { it.text }

    fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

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

    fun showing(text: String) = await { texts().takeIf { text in it } }

    /** The home card's page on the main screen, reloaded as the app asked. */
    fun homePage(): WebViewContainer {
        mainScreen()
        return await { find<HomeCard>() }!!.webView.also { page -> assertNotNull(await { Unit.takeIf { page.reloaded() } }) }
    }

    companion object {
        val location = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }
}

/**
 * From the app's start to the splash's own main screen: the home page's sports configuration in, the
 * startup screen gone; then [tab] opened with its page data (none: the home tab stays).
 */
internal fun Startup.mainScreen(tab: NavigationContent? = null, pageData: String = ""): MainScreen {
    networkUp()
    val screen = await { find<SplashView>()?.children?.filterIsInstance<MainScreen>()?.firstOrNull() }!!
    pageSendsSportsConfiguration()
    assertNotNull(await(15_000) { Unit.takeIf { find<StartupScreen>() == null } })
    tab?.let { screen.openTab(it, pageData) }
    return screen
}

/** The WebView's part (Robolectric loads nothing): the page (re)starts and finishes loading. */
internal fun WebViewContainer.pageLoads(url: String = webview.url!!) =
    shadowOf(webview).webViewClient.run { onPageStarted(webview, url, null); onPageFinished(webview, url) }

/** The page's script moves the page to another address (its hash), as the WebView reports it. */
internal fun WebViewContainer.pageGoesTo(url: String) = shadowOf(webview).webViewClient.onPageFinished(webview, url)

/** The web engine's part of a reload the app asked for (Robolectric's WebView only counts them): true once the page has loaded again. */
internal fun WebViewContainer.reloaded() = (shadowOf(webview).reloadInvocations > 0).also { if (it) pageLoads() }

/** The user leaves the app (for another app, or the settings it opened) and comes back. */
internal fun Startup.toBackgroundAndBack() = InstrumentationRegistry.getInstrumentation().run {
    callActivityOnStop(activity)
    await(100) { null }
    callActivityOnRestart(activity)
}

/** Launch: the splash while the sports configuration loads, then the main screen under the startup screen. */
@RunWith(RobolectricTestRunner::class)
class LaunchToFirstScreenTest {
    private val start = Startup()
    @After fun stop() = start.server.stop()

    @Test
    fun splashThenMainScreen() {
        assertNotNull(start.await { start.find<StartupView2>() })
        start.networkUp()
        val splash = start.find<SplashView>()!!
        assertNotNull(start.await { splash.children.filterIsInstance<MainScreen>().firstOrNull() })
        start.pageSendsSportsConfiguration()
        assertNotNull(start.await(15_000) { Unit.takeIf { start.find<StartupScreen>() == null } })
    }
}

/** The home page's website configuration connects the push server; its clock becomes the app's. */
@RunWith(RobolectricTestRunner::class)
class PushConnectionAndServerTimeTest {
    private val start = Startup()
    @After fun stop() = start.server.stop()

    @Test
    fun websiteConfigConnectsThePushServerWhoseTimeTheAppKeeps() {
        start.networkUp()
        start.pageSendsWebsiteConfig()
        start.pageSendsSportsConfiguration()
        val time = start.await { DataRegistry.util.serverTime }!!
        assertTrue(Math.abs(time.time - System.currentTimeMillis()) < 60_000)
    }
}

/** No network: the offline screen; it goes once the network comes up. */
@RunWith(RobolectricTestRunner::class)
class OfflineScreenTest {
    private val start = Startup()
    @After fun stop() = start.server.stop()

    @Test
    fun offlineUntilTheNetworkComesUp() {
        assertNotNull(start.showing("No internet connection"))
        start.networkUp()
        assertNotNull(start.await { Unit.takeIf { start.find<StartupView3>() == null } })
    }
}

/** Location setup: permission asked on continue; granted but no fix within 12 s: the unconfirmed prompt. */
@RunWith(RobolectricTestRunner::class)
class LocationSetupTest {
    private val start = Startup(granted = false)
    @After fun stop() = start.server.stop()

    @Test
    fun permissionThenTimeout() {
        start.networkUp()
        assertNotNull(start.showing("We need to check that you are in a state where online betting is permitted."))
        start.fix()
        start.tap(start.find<LocationSetupView>()!!.primaryButton)
        start.grantLocation()
        assertNotNull(start.showing("Confirming your location…"))
        assertNotNull(start.await(20_000) { start.texts().takeIf { "We have been unable to determine your location" in it } })
    }
}

/** The backend's store version is newer than the app's: the update-required screen. */
@RunWith(RobolectricTestRunner::class)
class UpdateRequiredTest {
    private val start = Startup()
    @After fun stop() = start.server.stop()

    @Test
    fun newerStoreVersionAsksForTheUpdate() {
        start.server.register("GET", "/appconfigapi/gen6-us/android/1/version/",
            { _, _ -> Endpoint.Response.text(200, "text/plain", "8.0.3.0") }, "")
        start.networkUp()
        start.pageSendsSportsConfiguration()
        assertNotNull(start.await(15_000) { start.find<UpdateRequiredView>() })
        assertNotNull(start.showing("A new version of the app is available."))
    }
}

/** A store version given as its major number alone ("9") is newer too, and asks for the update. */
@RunWith(RobolectricTestRunner::class)
class UpdateRequiredMajorOnlyTest {
    private val start = Startup()
    @After fun stop() = start.server.stop()

    @Test
    fun majorOnlyStoreVersionAsksForTheUpdate() {
        start.server.register("GET", "/appconfigapi/gen6-us/android/1/version/",
            { _, _ -> Endpoint.Response.text(200, "text/plain", "9") }, "")
        start.networkUp()
        start.pageSendsSportsConfiguration()
        assertNotNull(start.await(15_000) { start.find<UpdateRequiredView>() })
    }
}

/** A notification's event link opens the in-play tab once the sports configuration is in. */
@RunWith(RobolectricTestRunner::class)
class DeepLinkToTabTest {
    private val start = Startup(link = "1-2-3-4-5")
    @After fun stop() = start.server.stop()

    @Test
    fun notificationLinkOpensInPlay() {
        start.networkUp()
        assertNull(start.await(500) { Navigator.instance.currentContent.takeIf { it == NavigationContent.INPLAY } })
        start.pageSendsSportsConfiguration()
        assertNotNull(start.await(10_000) { Navigator.instance.currentContent.takeIf { it == NavigationContent.INPLAY } })
    }
}

/** To the background from the main screen and back: nothing is thrown, the main screen still hears the app's intents. */
@RunWith(RobolectricTestRunner::class)
class BackgroundAndReturnTest {
    private val start = Startup()
    @After fun stop() = start.server.stop()

    @Test
    fun backgroundAndReturn() {
        val screen = start.mainScreen()
        start.toBackgroundAndBack()
        assertNotNull(start.await { Unit.takeIf { screen in start.activity.delegates } })
    }
}
