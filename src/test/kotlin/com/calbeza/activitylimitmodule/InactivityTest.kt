package com.calbeza.activitylimitmodule

import com.calbeza.betslipmodule.ScriptRecordingWebView
import com.calbeza.betslipmodule.calls
import com.calbeza.gen6.ui.NativeCallback
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.pushnotificationslib.post
import com.calbeza.gen6.util.logOut
import com.calbeza.startupmodule.Startup
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import com.calbeza.gen6.data.DataRegistry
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
        // The server answers that the session's last action was 123 s ago, near its 2-minute limit.
        start.server.register("GET", "/sessionactivityapi/getlastactiontime", { _, _ -> Endpoint.Response.text(200, "text/plain", "123") }, "")
        val home = start.loggedInHome("INACTIVITY_TIMEOUT" to "2", "ACTIVITY_LIMIT_SESSION_LENGTH" to "3600")
        assertNotNull(start.await { DataRegistry.util.serverTime })
        // The check runs a minute before the limit, on the app's own timers (java.util.Timer on the wall clock,
        // which Robolectric's clock does not move): a real minute.
        assertNotNull(start.await(70_000) { start.server.records().firstOrNull { it.path == "/sessionactivityapi/getlastactiontime" } })
        // The web views are warned of the clock time the session ends (server time - 123 s + 2 min), then it is logged out.
        assertTrue(start.await { home.webView.calls(NativeCallback.ShowInactivityAlert).firstOrNull() }!!.matches(Regex(".*\\('\\d\\d:\\d\\d:\\d\\d'\\)")))
        assertNotNull(start.await(10_000) { start.server.records().firstOrNull { it.path == "/Members/lp/logout/default.aspx" } })
    }
}

/** A minute in which the customer was active pushes the session's last action time to the server. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptRecordingWebView::class])
class LastActionTimeTest {
    private val start = Startup()
    @After fun stop() { start.server.stop(); logOut() }

    @Test
    fun activeMinuteSetsTheLastActionTime() {
        val home = start.loggedInHome("INACTIVITY_TIMEOUT" to "30", "ACTIVITY_LIMIT_SESSION_LENGTH" to "3600")
        // The customer opens a page from the home page: an action. The minute's timer runs on the wall clock.
        home.webView.post(NativeEvent.OpenExternalCard, "%23AC%23B1%23")
        assertNotNull(start.await(70_000) { start.server.records().firstOrNull { it.path == "/sessionactivityapi/setlastactiontime" } })
    }
}
