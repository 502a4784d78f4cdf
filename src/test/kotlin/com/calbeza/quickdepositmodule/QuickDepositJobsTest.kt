package com.calbeza.quickdepositmodule

import android.app.Application
import com.calbeza.gen6.net.awaitOnMain
import com.calbeza.gen6.util.logIn
import com.calbeza.gen6.util.logOut
import com.calbeza.gen6.util.startStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.StandInServer

/** The quick deposit job through the app's own presenter, against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class QuickDepositJobsTest {
    private lateinit var server: StandInServer

    @Before fun setUp() {
        server = startStandIn()
        logIn(server)
    }

    @After fun tearDown() {
        server.stop()
        logOut()
    }

    /** Records the one outcome a deposit ends with. */
    private class Outcome : DepositCallback {
        var result: String? = null
        override fun onDepositFailed() { result = "failed" }
        override fun onDepositCompleted() { result = "completed" }
        override fun onSecureRetryRequired() { result = "secure" }
    }

    private fun deposit(amount: Double, cvv: String): String? {
        val outcome = Outcome()
        QuickDepositPresenter(outcome).processQuickDeposit(amount, cvv)
        return awaitOnMain(15_000) { outcome.result }
    }

    @Test
    fun depositIsPolledUntilDone() {
        assertEquals("completed", deposit(20.0, "123"))
        assertTrue(server.records().any { it.path == "/moswrapperapi/querypayment" })
    }

    @Test
    fun wrongCvvFailsAndLargeAmountAsksFor3DSecure() {
        assertEquals("failed", deposit(20.0, "999"))
        assertEquals("secure", deposit(900.0, "123"))
    }
}
