package com.calbeza.activitylimitmodule

import com.calbeza.betslipmodule.ScriptRecordingWebView
import com.calbeza.betslipmodule.calls
import com.calbeza.gen6.ui.NativeCallback
import com.calbeza.gen6.util.logOut
import com.calbeza.startupmodule.Startup
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.Endpoint

/** Inactivity: the check reads the last action time; near the limit the web views are warned, then the session is logged out. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptRecordingWebView::class])
class InactivityTest {
    private val start = Startup()
    @After fun stop() { start.server.stop(); logOut() }

    @Test
    fun idleSessionIsWarnedThenLoggedOut() {
        // The server answers that the session's last action was 115 s ago, near its 2-minute limit.
        start.server.register("GET", "/sessionactivityapi/getlastactiontime", { _, _ -> Endpoint.Response.text(200, "text/plain", "115") }, "")
        val home = start.loggedInHome("INACTIVITY_TIMEOUT" to "2", "ACTIVITY_LIMIT_SESSION_LENGTH" to "3600")
        // The check runs a minute before the limit (an active minute would set the last action time and put it off).
        assertNotNull(start.await(75_000) { start.server.records().firstOrNull { it.path == "/sessionactivityapi/getlastactiontime" } })
        assertNotNull(start.await { home.webView.calls(NativeCallback.ShowInactivityAlert).firstOrNull() })
        assertNotNull(start.await(20_000) { start.server.records().firstOrNull { it.path == "/Members/lp/logout/default.aspx" } })
    }
}
