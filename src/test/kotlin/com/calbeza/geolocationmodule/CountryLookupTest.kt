package com.calbeza.geolocationmodule

import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.util.StringPreferenceKey
import com.calbeza.gen6.util.UserPreferences
import com.calbeza.startupmodule.LocationSetupView
import com.calbeza.startupmodule.Startup
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The startup location step on a first run: a fix in Britain is found in the polygons and the domain moves to the British site. */
@RunWith(RobolectricTestRunner::class)
class CountryLookupTest {
    private val start = Startup(granted = false, site = "/site")
    @After fun stop() = start.server.stop()

    @Test
    fun aFixInBritainPointsTheDomainAtTheCountrysSite() {
        UserPreferences.putStringPref(StringPreferenceKey.LAST_DOMAIN, "") // no domain stored by an earlier run
        start.networkUp()
        start.tap(start.await { start.find<LocationSetupView>() }!!.primaryButton)
        start.grantLocation()
        start.fix(51.5, -0.12)
        assertNotNull(start.await { start.server.records().firstOrNull { it.path == "/appconfigapi/countries" } })
        assertNotNull(start.await { DataRegistry.config.domain.toString().takeIf { it == start.server.httpUrl() + "/gb/site/" } })
    }
}
