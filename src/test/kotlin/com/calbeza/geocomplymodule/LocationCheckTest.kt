package com.calbeza.geocomplymodule

import com.calbeza.gen6.util.SESSION
import com.calbeza.gen6.util.logIn
import com.calbeza.gen6.util.logOut
import com.calbeza.gen6.util.startStandIn
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The location check for a logged-in user runs up to its licence, which the stand-in refuses, and the refusal is logged. */
@RunWith(RobolectricTestRunner::class)
class LocationCheckTest {
    @Test
    fun theRefusedLicenceEndsTheCheckAndIsLogged() {
        val server = startStandIn()
        try {
            logIn(server)
            GeoComplyModule(RuntimeEnvironment.getApplication()).replay { }

            assertNotNull(server.await({ it.path == "/uigeolocationapi/license.xml" }, 15_000))
            val log = server.await({ it.path == "/uigeolocationapi/log/$SESSION" }, 15_000)!!
            assertEquals(0, JSONObject(log.body).getJSONObject("gcClientError").getInt("value"))
        } finally {
            server.stop()
            logOut()
        }
    }
}
