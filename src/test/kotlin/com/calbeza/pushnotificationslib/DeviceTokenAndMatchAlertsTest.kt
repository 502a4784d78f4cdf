package com.calbeza.pushnotificationslib

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import androidx.test.platform.app.InstrumentationRegistry
import com.calbeza.betslipmodule.ScriptRecordingWebView
import com.calbeza.betslipmodule.calls
import com.calbeza.betslipmodule.scripts
import com.calbeza.gen6.navigation.NavigationContent
import com.calbeza.gen6.navigation.Navigator
import com.calbeza.gen6.ui.NativeCallback
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.sportsbook.AppDelegate
import com.calbeza.startupmodule.Startup
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The FCM token goes to the backend; the match alerts of that device are read, set and removed. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptRecordingWebView::class])
class DeviceTokenAndMatchAlertsTest {
    private val start = Startup()
    @After fun stop() = start.server.stop()

    private fun <T> answer(call: ((T) -> Unit) -> Unit): T? {
        var result: T? = null
        call { result = it }
        return start.await { result }
    }

    @Test
    fun tokenIsSentAndMatchAlertsAreReadSetAndRemoved() {
        Robolectric.buildService(PushNotificationsService::class.java).create().get().onNewToken("fcm-seed")
        val update = start.server.await({ it.path == "/pushnotificationsapi/updatedeviceid" }, 10_000)!!
        assertEquals(JsonParser.parseString("""{"OldDeviceAddress":"fcm-seed@ANDFCM@APN","NewDeviceAddress":"fcm-seed@ANDFCM"}"""),
            JsonParser.parseString(update.body))

        // The page asks for the subscriptions of its classifications; they come back to its callback.
        val page = start.homePage()
        page.registerCallback(NativeCallback.PushNotificationsAlertsUpdated.callbackName)
        page.post(NativeEvent.MatchAlertsRetrieveSubscriptions, """["1"]""")
        assertNotNull(start.await { page.scripts.firstOrNull { "554433" in it } })

        val alerts = AlertsAPI.instance
        assertEquals(GlobalAlertsResponse(1, true), answer(alerts::fetchGlobalAlerts))
        alerts.setGlobalAlerts(3)
        start.server.await({ it.path == "/pushnotificationsapi/setglobalalerts" }, 10_000)
        assertEquals(3, answer(alerts::fetchGlobalAlerts)?.flag)
        alerts.removeAllEventAlerts()
        start.server.await({ it.path == "/pushnotificationsapi/removealleventalerts" }, 10_000)
        assertEquals(emptyList<Any>(), answer(alerts::fetchEventAlerts)?.classifications)
    }
}

/** The page's alert changes for one classification: a change to a stored subscription replaces it, wherever it stands; an empty change keeps them. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptRecordingWebView::class])
class PageAlertChangesTest {
    private val start = Startup()
    @After fun stop() = start.server.stop()

    @Test
    fun pageAlertChangeReplacesTheMatchingSubscription() {
        val page = start.homePage()
        page.registerCallback(NativeCallback.PushNotificationsAlertsUpdated.callbackName)
        fun change(subscriptions: String): List<Pair<Int, Int>> {
            val before = page.calls(NativeCallback.PushNotificationsAlertsUpdated).size
            page.post(NativeEvent.MatchAlertsUpdated, """{"ClassificationId":7,"Subscriptions":[$subscriptions]}""")
            val call = start.await { page.calls(NativeCallback.PushNotificationsAlertsUpdated).getOrNull(before) }!!
            val sent = JsonParser.parseString(JsonParser.parseString(call.substringAfter("(").dropLast(1)).asString).asJsonArray
            return sent.map { it.asJsonObject }.single { it["ClassificationId"].asInt == 7 }["Subscriptions"].asJsonArray
                .map { it.asJsonObject["PreMatchFixtureId"].asInt to it.asJsonObject["AlertTypes"].asInt }
        }
        change("""{"AlertKey":"goal","AlertTypes":1,"PreMatchFixtureId":101,"InPlayFixtureId":0}""")
        assertEquals(listOf(101 to 1, 202 to 1), change("""{"AlertKey":"goal","AlertTypes":1,"PreMatchFixtureId":202,"InPlayFixtureId":0}"""))
        assertEquals(listOf(101 to 1, 202 to 5), change("""{"AlertKey":"goal","AlertTypes":5,"PreMatchFixtureId":202,"InPlayFixtureId":0}"""))
        assertEquals(listOf(101 to 1, 202 to 5), change(""))
    }
}
