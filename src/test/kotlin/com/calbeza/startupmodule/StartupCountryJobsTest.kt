package com.calbeza.startupmodule

import android.provider.Settings
import com.calbeza.gen6.util.StringPreferenceKey
import com.calbeza.gen6.util.UserPreferences
import com.calbeza.mainmodule.MainScreen
import com.calbeza.sportsbook.SplashView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Location setup from its continue button to a fix at the given place. */
private fun Startup.locatedAt(latitude: Double, longitude: Double) {
    networkUp()
    tap(await { find<LocationSetupView>() }!!.primaryButton)
    grantLocation()
    fix(latitude, longitude)
}

/** "Location confirmed", then the country's welcome page from the stand-in, on top of the main screen. */
private fun Startup.welcomePageOnTop() {
    assertNotNull(await(15_000) { texts().takeIf { "Location confirmed" in it } })
    assertNotNull(await(15_000) { find<StartupView>() })
    assertEquals("GB", server.await({ it.path == "/welcomepageapi/getdata" }, 5_000)?.query?.get("gcc"))
    assertNotNull(showing("Welcome"))
    assertTrue(find<SplashView>()!!.children.last() is StartupScreen)
}

/** A fix in a country the app config marks restricted: the restricted screen. */
@RunWith(RobolectricTestRunner::class)
class RestrictedScreenTest {
    private val start = Startup(granted = false)
    @After fun stop() = start.server.stop()

    @Test
    fun franceIsRestricted() {
        start.locatedAt(48.85, 2.35)
        assertNotNull(start.await(15_000) { start.find<StartupScreenView>() })
        assertNotNull(start.showing("Online betting is not available in your area."))
    }
}

/** Location granted before the start, a fix in a restricted country: the main screen shows the restricted screen, no settings open. */
@RunWith(RobolectricTestRunner::class)
class RestrictedForGrantedUserTest {
    private val start = Startup()
    @After fun stop() = start.server.stop()

    @Test
    fun grantedUserInFranceSeesTheRestrictedScreen() {
        start.networkUp()
        start.fix(48.85, 2.35)
        assertNotNull(start.await(15_000) { start.find<MainScreen>()?.let { start.views(it).filterIsInstance<StartupScreenView>().firstOrNull() } })
        assertNotNull(start.showing("Online betting is not available in your area."))
        assertNull(shadowOf(start.activity).nextStartedActivity)
    }
}

/** A returning user (the country's domain stored) with a confirmed fix in a country with a welcome page. */
@RunWith(RobolectricTestRunner::class)
class WelcomePageTest {
    private val start = Startup(granted = false, site = "/gb")
    @After fun stop() = start.server.stop()

    @Test
    fun britainGetsItsWelcomePage() {
        start.locatedAt(51.5, -0.12)
        start.welcomePageOnTop()
        // The main screen's home page, under it, sends its sports configuration (the strings are loaded then):
        // the row shows its word (a StartupModule string); tapping it goes on to the main screen.
        start.pageSendsSportsConfiguration()
        assertNotNull(start.showing("Get started"))
        start.tap(start.find<StemRowView>()!!)
        assertNotNull(start.await { start.find<SplashView>()!!.children.singleOrNull() as? MainScreen })
    }
}

/** A new user (no stored domain): the country's domain is switched to and stored for the next run; its welcome page shows. */
@RunWith(RobolectricTestRunner::class)
class NewUserWelcomePageTest {
    private val start = Startup(granted = false).also { UserPreferences.putStringPref(StringPreferenceKey.LAST_DOMAIN, "") }
    @After fun stop() = start.server.stop()

    @Test
    fun newUserInBritainGetsTheBritishDomainAndItsWelcomePage() {
        start.locatedAt(51.5, -0.12)
        start.welcomePageOnTop()
        assertEquals("${start.server.httpUrl()}/gb/", UserPreferences.getStringPref(StringPreferenceKey.LAST_DOMAIN))
    }
}

/** A stored domain that is not the country's, the switch not forced: the stored domain is kept and the location confirmed. */
@RunWith(RobolectricTestRunner::class)
class StoredDomainTest {
    private val start = Startup(granted = false)
    @After fun stop() = start.server.stop()

    @Test
    fun storedDomainGetsThroughLocationSetup() {
        start.locatedAt(51.5, -0.12)
        assertNotNull(start.await(15_000) { start.texts().takeIf { "Location confirmed" in it } })
        assertEquals(start.server.httpUrl(), UserPreferences.getStringPref(StringPreferenceKey.LAST_DOMAIN))
    }
}

/**
 * A fix outside every region: the polygons miss, the platform geocoder is asked as the fallback and (under
 * Robolectric) knows no address either: no app config is fetched, the user is asked for precise location;
 * the prompt's button opens the location settings; back from them, the next fix is confirmed.
 */
@RunWith(RobolectricTestRunner::class)
class OutsideEveryRegionTest {
    private val start = Startup(granted = false)
    @After fun stop() = start.server.stop()

    @Test
    fun midAtlanticAsksForPreciseLocation() {
        start.locatedAt(40.0, -30.0)
        assertNotNull(start.showing("Please turn on precise location for this app."))
        assertTrue(start.server.records().none { it.path == "/appconfigapi/countries" })
        start.tap(start.find<LocationSetupView>()!!.primaryButton)
        assertTrue(generateSequence { shadowOf(start.activity).nextStartedActivity }.any { it.action == Settings.ACTION_LOCATION_SOURCE_SETTINGS })
        start.toBackgroundAndBack()
        start.fix(51.5, -0.12)
        assertNotNull(start.await(15_000) { start.texts().takeIf { "Location confirmed" in it } })
    }
}
