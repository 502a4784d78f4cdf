package com.calbeza.geocomplymodule

import com.calbeza.gen6.util.SESSION
import com.calbeza.gen6.util.logIn
import com.calbeza.gen6.util.logOut
import com.calbeza.mainmodule.MainScreen
import com.calbeza.startupmodule.Startup
import geolocation.GeoComplyEndpoint
import location.LocationState
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The location check for a logged-in user, started with the main screen's configuration, runs up to its licence, which the stand-in refuses; the refusal is logged. */
@RunWith(RobolectricTestRunner::class)
class LocationCheckTest {
    private val start = Startup()
    @After fun stop() { start.server.stop(); logOut() }

    private fun request(path: String) = start.await(15_000) { start.server.records().firstOrNull { it.path == path } }

    @Test
    fun theRefusedLicenceEndsTheCheckAndIsLogged() {
        start.networkUp()
        assertNotNull(start.await { start.find<MainScreen>() })
        logIn(start.server)
        start.pageSendsSportsConfiguration()

        assertNotNull(request("/uigeolocationapi/license.xml"))
        val log = request("/uigeolocationapi/log/$SESSION")!!
        assertEquals(0, JSONObject(log.body).getJSONObject("gcClientError").getInt("value"))
    }
}

/** The validity poll: a check found VALID asks the backend whether it still holds (validate/<number>). */
@RunWith(RobolectricTestRunner::class)
class LocationValidityPollTest {
    private val start = Startup()
    @After fun stop() { start.server.stop(); logOut() }

    @Test
    fun aValidCheckIsPolled() {
        logIn(start.server)
        GeoComplyEndpoint.reportState(LocationState.VALID)
        GeoComplySession.getInstance().validate()
        val poll = start.await { start.server.records().firstOrNull { "validate" in it.path } }!!
        assertEquals(true, Regex("/uigeolocationapi/validate/\\d+").matches(poll.path))
    }
}
