package com.calbeza.membersmenumodule

import com.calbeza.headermodule.HeaderView2
import com.calbeza.headermodule.awaitView
import com.calbeza.headermodule.startApp
import com.calbeza.headermodule.tagged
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
        start.tap(start.tagged("hob")!!)
        start.tap(start.awaitView<LogoutMenuItem>()!!)

        assertNotNull(start.await { start.server.records().firstOrNull { it.path == "/Members/lp/logout/default.aspx" } })
        assertNotNull(start.awaitView<HeaderView2>(15_000))
    }
}
