package com.calbeza.loginmodule

import android.app.Application
import com.calbeza.gen6.cookies.CookieRepository
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.net.awaitOnMain
import com.calbeza.gen6.util.SESSION
import com.calbeza.gen6.util.logOut
import com.calbeza.gen6.util.startStandIn
import com.calbeza.gen6.util.useStandInCookies
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.StandInServer

/** Password login and logout through the app's LoginService and LoginController, against the stand-in. */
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
    fun passwordLoginSetsSessionCookiesAndUser() {
        assertEquals("logged in", login("tester1", "Secret12"))
        assertTrue(DataRegistry.user.isLoggedIn)
        assertEquals(SESSION, CookieRepository.instance.getSessionIdCookie())
        assertEquals("tester1", CookieRepository.instance.getCookieValue("aaat", "un"))
        assertEquals("tester1", DataRegistry.user.txtLun)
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
