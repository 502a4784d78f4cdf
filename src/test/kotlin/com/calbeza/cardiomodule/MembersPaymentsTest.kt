package com.calbeza.cardiomodule

import android.app.Activity
import android.content.Intent
import com.calbeza.betslipmodule.ScriptRecordingWebView
import com.calbeza.betslipmodule.scripts
import com.calbeza.cardstack.WebCard
import com.calbeza.gen6.navigation.Navigator
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.pushnotificationslib.post
import com.calbeza.startupmodule.Startup
import io.card.payment.CardIOActivity
import io.card.payment.CreditCard
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The members deposit page: Google Pay asked for (not available on this install), then a card scan started with
 * card.io and its card handed back to the page. card.io's classes are Java 7 class files without stack map frames
 * (preverification left out, as Android libraries may), which the JVM's verifier refuses: Robolectric instruments
 * them, writing the frames.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["io.card.payment"], shadows = [ScriptRecordingWebView::class])
class MembersPaymentsTest {
    private val start = Startup()
    @After fun stop() = start.server.stop()

    @Test
    fun googlePayIsNotOfferedAndAScannedCardReachesThePage() {
        start.networkUp()
        start.pageSendsSportsConfiguration()
        Navigator.navigateTo("${start.server.httpUrl()}/members/deposit")
        val page = start.await { start.views(start.activity.window.decorView).filterIsInstance<WebCard>().firstOrNull()?.webView }!!

        // The host: the app was sideloaded (no installer); Google Pay's check asks for the installer.
        shadowOf(start.activity.packageManager).setInstallSourceInfo(start.activity.packageName, null, null)
        page.post(NativeEvent.Members, """{"message":"GOOGLEPAY_REQUEST_SUPPORTED","callback":"gpay","cardSchemes":"visa"}""")
        assertNotNull(start.await { page.scripts.firstOrNull { it == """gpay({"message": "GOOGLEPAY_SUPPORTED", "status": "notsupported"})""" } })

        page.post(NativeEvent.Members, """{"message":"CardIO_scanCard","callback":"scanned"}""")
        val scan = start.await { shadowOf(start.activity).nextStartedActivityForResult }!!
        assertEquals(CardIOActivity::class.java.name, scan.intent.component?.className)
        assertEquals(true, scan.intent.getBooleanExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, false))
        val card = CreditCard("4111111111111111", 12, 2030, null, null, null)
        shadowOf(start.activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT, card))
        assertNotNull(start.await { page.scripts.firstOrNull { it.startsWith(
            """scanned({"message": "CardIO_scanCard_callback", "result": "true", "cardNumber": "4111111111111111", "expiryMonth": 12, "expiryYear": 2030""") } })
    }
}
