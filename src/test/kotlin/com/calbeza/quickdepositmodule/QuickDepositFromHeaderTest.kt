package com.calbeza.quickdepositmodule

import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.util.logIn
import com.calbeza.headermodule.HeaderView
import com.calbeza.pushnotificationslib.homePage
import com.calbeza.startupmodule.Startup
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Quick deposit from the header's deposit button: amount and CVV checked, the deposit made, the balance pulled again. */
@RunWith(RobolectricTestRunner::class)
class QuickDepositFromHeaderTest {
    private val start = Startup()
    @After fun stop() = start.server.stop()

    private fun deposits() = start.server.records().count { it.path == "/moswrapperapi/processquickdepositasync" }

    @Test
    fun headerDepositChecksTheFormThenDepositsAndRefreshesTheBalance() {
        logIn(start.server)
        start.homePage()
        val header = start.await { start.find<HeaderView>() }!!
        start.await(3_000) { null }
        start.tap(start.views(header).filterIsInstance<ContextualView>().first())
        val form = start.await { start.find<QuickDepositSection>() }!!
        val amount = start.views(form).filterIsInstance<QuickDepositAmountField>().single()
        val cvv = start.views(form).filterIsInstance<CvvInputField>().single()
        val button = start.views(form).filterIsInstance<QuickDepositView>().single()

        amount.text = "5"; cvv.text = "123"; start.tap(button)          // below the minimum of 10
        amount.text = "20"; cvv.text = ""; start.tap(button)            // no CVV
        start.await(500) { null }
        assertEquals(0, deposits())

        cvv.text = "123"; start.tap(button)
        assertNotNull(start.server.await({ it.path == "/moswrapperapi/querypayment" }, 10_000))
        val sent = start.server.records().first { it.path == "/moswrapperapi/processquickdepositasync" }.body
        assertTrue(sent, "\"Transaction\":{\"CV2\":\"123\",\"Amount\":20.0}" in sent)
        val depositAt = start.server.records().indexOfFirst { it.path == "/moswrapperapi/processquickdepositasync" }
        assertNotNull(start.await(10_000) { start.server.records().drop(depositAt).firstOrNull { it.path == "/balancedataapi/pullbalance" } })
    }
}
