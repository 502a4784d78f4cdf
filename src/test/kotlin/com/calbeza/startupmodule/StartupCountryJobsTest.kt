package com.calbeza.startupmodule

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A fix in a country the app config marks restricted: the restricted screen. */
@RunWith(RobolectricTestRunner::class)
class RestrictedScreenTest {
    private val start = Startup(granted = false)
    @After fun stop() = start.server.stop()

    @Test
    fun franceIsRestricted() {
        start.networkUp()
        start.tap(start.await { start.find<LocationSetupView>() }!!.primaryButton)
        start.grantLocation()
        start.fix(48.85, 2.35)
        assertNotNull(start.await(15_000) { start.find<StartupScreenView>() })
        assertNotNull(start.showing("Online betting is not available in your area."))
    }
}

/** A confirmed fix in a country with a welcome page: the page from the stand-in after "Location confirmed". */
@RunWith(RobolectricTestRunner::class)
class WelcomePageTest {
    private val start = Startup(granted = false, site = "/gb")
    @After fun stop() = start.server.stop()

    @Test
    fun britainGetsItsWelcomePage() {
        start.networkUp()
        start.tap(start.await { start.find<LocationSetupView>() }!!.primaryButton)
        start.grantLocation()
        start.fix(51.5, -0.12)
        assertNotNull(start.await(15_000) { start.texts().takeIf { "Location confirmed" in it } })
        assertNotNull(start.await(15_000) { start.find<StartupView>() })
        assertEquals("GB", start.server.await({ it.path == "/welcomepageapi/getdata" }, 5_000)?.query?.get("gcc"))
        assertNotNull(start.showing("Welcome"))
    }
}

/**
 * A fix outside every region: the polygons miss, the platform geocoder is asked as the fallback and (under
 * Robolectric) knows no address either: no app config is fetched, the user is asked for precise location.
 */
@RunWith(RobolectricTestRunner::class)
class OutsideEveryRegionTest {
    private val start = Startup(granted = false)
    @After fun stop() = start.server.stop()

    @Test
    fun midAtlanticAsksForPreciseLocation() {
        start.networkUp()
        start.tap(start.await { start.find<LocationSetupView>() }!!.primaryButton)
        start.grantLocation()
        start.fix(40.0, -30.0)
        assertNotNull(start.showing("Please turn on precise location for this app."))
        assertTrue(start.server.records().none { it.path == "/appconfigapi/countries" })
    }
}
