package com.calbeza.quickdepositmodule

import com.calbeza.applicationpreferences.MOSUserPreferences
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.util.UserPreferences
import com.calbeza.gen6.util.logIn
import com.calbeza.startupmodule.Startup
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The quick deposit form on the launched app, as the header's deposit button shows it: amount and CVV
 * checked locally, the deposit made against the stand-in, the balance pulled again.
 */
@RunWith(RobolectricTestRunner::class)
class QuickDepositFormTest {
    private val start = Startup()
    @After fun stop() = start.server.stop()

    private fun deposits() = start.server.records().filter { it.path == "/moswrapperapi/processquickdepositasync" }

    @Test
    fun formChecksAmountAndCvvThenDepositsAndRefreshesTheBalance() {
        shadowOf(start.activity.packageManager).setInstallSourceInfo(start.activity.packageName, null, null) // sideloaded
        logIn(start.server)
        var fetched = false
        UserPreferences.initializeAdditionalPreferences<MOSUserPreferences>().fetchUserData { fetched = true }
        assertNotNull(start.await { fetched.takeIf { it } })
        val form = QuickDepositSection(start.activity)
        LayoutContainer(start.activity).also { start.activity.setContentView(it) }.appendChild(form)
        start.await(500) { null }
        val amount = start.views(form).filterIsInstance<QuickDepositAmountField>().single()
        val cvv = start.views(form).filterIsInstance<CvvInputField>().single()
        val button = start.views(form).filterIsInstance<QuickDepositView>().single()

        amount.text = "5"; cvv.text = "123"; start.tap(button)          // below the account's minimum of 10
        amount.text = "20"; cvv.text = ""; start.tap(button)            // no CVV
        start.await(500) { null }
        assertEquals(0, deposits().size)

        cvv.text = "123"; start.tap(button)
        println("DBG amount=${amount.text} cvv=${cvv.text} " + listOf("depositAmount", "minimumAmount", "errorState").map { n -> QuickDepositSection::class.java.getDeclaredField(n).let { it.isAccessible = true; n + "=" + it.get(form) } })
        assertNotNull(start.server.records().map { it.path }.toString(), start.server.await({ it.path == "/moswrapperapi/querypayment" }, 10_000))
        assertTrue(deposits().single().body, "\"Transaction\":{\"CV2\":\"123\",\"Amount\":20.0}" in deposits().single().body)
        val depositAt = start.server.records().indexOf(deposits().single())
        assertNotNull(start.await(10_000) { start.server.records().drop(depositAt).firstOrNull { it.path == "/balancedataapi/pullbalance" } })
    }
}
