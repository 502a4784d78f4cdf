package com.calbeza.cardiomodule

import android.app.Activity
import android.content.Intent
import com.calbeza.cardstack.WebCard
import com.calbeza.gen6.navigation.Navigator
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.pushnotificationslib.homePage
import com.calbeza.pushnotificationslib.lastScript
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

/** The members deposit page: Google Pay asked for (not available on this install), then a card scanned with card.io. */
@RunWith(RobolectricTestRunner::class)
class MembersPaymentsTest {
    private val start = Startup()
    @After fun stop() = start.server.stop()

    @Test
    fun googlePayIsNotOfferedAndAScannedCardGoesBackToThePage() {
        start.homePage()
        Navigator.navigateTo("${start.server.httpUrl()}/members/deposit")
        val page = start.await { start.views(start.activity.window.decorView).filterIsInstance<WebCard>().firstOrNull()?.webView }!!

        page.post(NativeEvent.Members, """{"message":"GOOGLEPAY_REQUEST_SUPPORTED","callback":"gpay","cardSchemes":"visa"}""")
        assertNotNull(start.await { page.lastScript?.takeIf { it == """gpay({"message": "GOOGLEPAY_SUPPORTED", "status": "notsupported"})""" } })

        page.post(NativeEvent.Members, """{"message":"CardIO_scanCard","callback":"scanned"}""")
        val scan = start.await { shadowOf(start.activity).nextStartedActivityForResult }!!
        assertEquals(CardIOActivity::class.java.name, scan.intent.component?.className)
        shadowOf(start.activity).receiveResult(scan.intent, Activity.RESULT_OK,
            Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT, CreditCard("4111111111111111", 7, 2029, null, null, null)))
        assertNotNull(start.await { page.lastScript?.takeIf { it.startsWith("scanned(") && "\"cardNumber\": \"4111111111111111\", \"expiryMonth\": 7, \"expiryYear\": 2029" in it } })
    }
}
