package com.calbeza.membersmenumodule

import com.calbeza.gen6.data.DataRegistry
import com.calbeza.headermodule.HeaderView2
import com.calbeza.headermodule.awaitView
import com.calbeza.headermodule.startApp
import com.calbeza.headermodule.tagged
import com.calbeza.loginmodule.LogoutModal
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Logout from the members menu the logged-in header opens: the session ends and the header offers login again. */
@RunWith(RobolectricTestRunner::class)
class MembersMenuLogoutTest {
    private val start = startApp(loggedIn = true)
    @After fun stop() = start.server.stop()

    @Test
    fun logoutFromTheMenuTheHeaderOpensEndsTheSession() {
        start.server.topics().records("#LIM#")!!.clear() // a site without a logout modal
        start.tap(start.tagged("hob")!!)
        start.tap(start.awaitView<LogoutMenuItem>()!!)

        assertNotNull(start.await { start.server.records().firstOrNull { it.path == "/Members/lp/logout/default.aspx" } })
        assertNotNull(start.awaitView<HeaderView2>(15_000))
    }
}

/** With the site's logout modal (#LIM#), logout from the menu shows it: its text, and a button that closes it. */
@RunWith(RobolectricTestRunner::class)
class LogoutModalTest {
    private val start = startApp(loggedIn = true)
    @After fun stop() = start.server.stop()

    @Test
    fun logoutFromTheMenuShowsTheSitesLogoutModal() {
        start.tap(start.tagged("hob")!!)
        val logout = start.awaitView<LogoutMenuItem>()!!
        assertNotNull(start.await { DataRegistry.stemStore.getStem("#LIM#") })
        start.tap(logout)

        val modal = start.awaitView<LogoutModal>()!!
        assertNotNull(start.showing("Remember to take a break from betting."))
        start.tap(start.views(modal).filterIsInstance<LogoutModal.DelegateButton>().first())
        assertNotNull(start.await { Unit.takeIf { start.find<LogoutModal>() == null } })
    }
}
