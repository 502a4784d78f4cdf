package com.calbeza.cardiomodule

import com.calbeza.cardstack.WebCard
import com.calbeza.gen6.navigation.Navigator
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.pushnotificationslib.lastScript
import com.calbeza.pushnotificationslib.post
import com.calbeza.startupmodule.Startup
import io.card.payment.CardIOActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The members deposit page: Google Pay asked for (not available on this install), then a card scan started with card.io. */
@RunWith(RobolectricTestRunner::class)
class MembersPaymentsTest {
    private val start = Startup()
    @After fun stop() = start.server.stop()

    @Test
    fun googlePayIsNotOfferedAndACardScanIsStarted() {
        start.networkUp()
        start.pageSendsSportsConfiguration()
        Navigator.navigateTo("${start.server.httpUrl()}/members/deposit")
        val page = start.await { start.views(start.activity.window.decorView).filterIsInstance<WebCard>().firstOrNull()?.webView }!!

        // The host: the app was sideloaded (no installer); Google Pay's check asks for the installer.
        shadowOf(start.activity.packageManager).setInstallSourceInfo(start.activity.packageName, null, null)
        page.post(NativeEvent.Members, """{"message":"GOOGLEPAY_REQUEST_SUPPORTED","callback":"gpay","cardSchemes":"visa"}""")
        assertNotNull(start.await { page.lastScript?.takeIf { it == """gpay({"message": "GOOGLEPAY_SUPPORTED", "status": "notsupported"})""" } })

        page.post(NativeEvent.Members, """{"message":"CardIO_scanCard","callback":"scanned"}""")
        val scan = start.await { shadowOf(start.activity).nextStartedActivityForResult }!!
        assertEquals(CardIOActivity::class.java.name, scan.intent.component?.className)
        assertEquals(true, scan.intent.getBooleanExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, false))
        // The scanned card can't be handed back here: card.io's CreditCard fails bytecode verification
        // in Robolectric's class loader (its class file has no stack map frames).
    }
}
