package com.calbeza.loginmodule

import android.app.Application
import com.calbeza.gen6.cookies.CookieRepository
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.net.awaitOnMain
import com.calbeza.gen6.util.SESSION
import com.calbeza.gen6.util.logOut
import com.calbeza.gen6.util.startStandIn
import com.calbeza.gen6.util.useStandInCookies
import com.calbeza.gen6.ui.TextInputField
import com.calbeza.headermodule.AccountStart
import com.calbeza.headermodule.HeaderView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.StandInServer

/** Password login from the header's login popup; refusal, passcode and logout through the app's LoginService and LoginController, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LoginJobsTest {
    private lateinit var server: StandInServer

    @Before fun setUp() {
        server = startStandIn()
        useStandInCookies(server)
    }

    @After fun tearDown() {
        server.stop()
        logOut()
    }

    /** Records how a login ended. */
    private class Outcome : LoginCallback {
        var result: String? = null
        override fun onData(data: ByteArray) { result = "logged in" }
        override fun onMembersResponse(membersResponse: MembersResponse) {}
        override fun onCancel() { result = "refused" }
        override fun onError() { result = "error" }
    }

    private fun login(username: String, password: String): String? {
        val outcome = Outcome()
        LoginService().apply { listener = outcome }.login(username, password, false)
        return awaitOnMain(15_000) { outcome.result }
    }

    private fun passcodeLogin(passcode: String): String? {
        val outcome = Outcome()
        LoginService().apply { listener = outcome }.loginWithPinOnly(passcode)
        return awaitOnMain(15_000) { outcome.result }
    }

    @Test
    fun wrongPasswordIsRefusedWithoutRedirect() {
        assertEquals("refused", login("tester1", "Wrong999"))
        assertFalse(DataRegistry.user.isLoggedIn)
        assertTrue(server.records().none { it.path == "/loginpageredirectapi/redirect" })
    }

    @Test
    fun passcodeIsSetThenLogsInAndAWrongOneIsRefused() {
        assertEquals("logged in", login("tester1", "Secret12"))
        var setup: String? = null
        PasscodeSetupPresenter().apply {
            setView(object : PasscodeSetupCallback {
                override fun showSetupFailed() { setup = "failed" }
                override fun showSetupSucceeded() { setup = "set" }
            })
        }.submitPasscode("2580")
        assertEquals("set", awaitOnMain(15_000) { setup })
        assertEquals("refused", passcodeLogin("1357"))
        assertEquals("logged in", passcodeLogin("2580"))
    }

    @Test
    fun logoutEndsTheSession() {
        assertEquals("logged in", login("tester1", "Secret12"))
        LoginSingleton.getInstance().handleSessionResponse()
        assertEquals(true, awaitOnMain(15_000) { if (DataRegistry.user.isLoggedIn) null else true })
        assertTrue(server.records().any { it.path == "/Members/lp/logout/default.aspx" })
    }
}

/** Password login from the logged-out header's login popup, against the stand-in: session, cookies and user set, header swapped. */
@RunWith(RobolectricTestRunner::class)
class PasswordLoginTest {
    private val start = AccountStart()
    @After fun stop() = start.stop()

    @Test
    fun passwordLoginFromTheHeaderSetsSessionCookiesAndUser() {
        val server = start.server
        start.tap(start.tagged("hlb"))
        (start.tagged("unf") as TextInputField).text = "tester1"
        (start.tagged("pwd") as TextInputField).text = "Secret12"
        start.tap(start.tagged("lmb"))
        assertNotNull(start.await(15_000) { server.records().firstOrNull { it.path == "/loginpageredirectapi/redirect" } })

        // The pages reload with the session and post the sports configuration: the login ends, the header swaps.
        start.pageSendsSportsConfiguration()
        assertNotNull(start.await<HeaderView>(15_000))
        assertTrue(DataRegistry.user.isLoggedIn)
        assertEquals(SESSION, CookieRepository.instance.getSessionIdCookie())
        assertEquals("tester1", CookieRepository.instance.getCookieValue("aaat", "un"))
        assertEquals("tester1", DataRegistry.user.txtLun)
    }
}
