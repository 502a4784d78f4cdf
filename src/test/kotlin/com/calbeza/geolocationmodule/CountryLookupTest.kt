package com.calbeza.geolocationmodule

import android.Manifest
import android.location.Location
import android.location.LocationManager
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.net.awaitOnMain
import com.calbeza.sportsbook.AppDelegate
import java.net.URL
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer
import org.robolectric.shadows.ShadowChoreographer

/** The startup location step: a fix in Britain is found in the polygons and the domain moves to the British site. */
@RunWith(RobolectricTestRunner::class)
class CountryLookupTest {
    @Test
    fun aFixInBritainPointsTheDomainAtTheCountrysSite() {
        val server = StandInServer(StandInServer.defaultDataDir()).start()
        try {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            ShadowChoreographer.setPaused(true) // the splash spinner posts frames without end
            val activity = Robolectric.buildActivity(AppDelegate::class.java).setup().get()
            DataRegistry.config.domain = URL(server.httpUrl() + "/site")

            val locations = shadowOf(app.getSystemService(LocationManager::class.java))
            val london = { provider: String -> Location(provider).apply { latitude = 51.5; longitude = -0.12; time = System.currentTimeMillis() } }
            val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            providers.forEach { locations.setProviderEnabled(it, true); locations.simulateLocation(london(it)) }
            GeolocationManager.refresh(activity)
            providers.forEach { locations.simulateLocation(london(it)) }

            assertNotNull(server.await({ it.path == "/appconfigapi/countries" }, 15_000))
            assertNotNull(awaitOnMain { DataRegistry.config.domain.toString().takeIf { it == server.httpUrl() + "/gb/site/" } })
        } finally {
            server.stop()
        }
    }
}
