package com.calbeza.membersmenumodule

import android.app.Application
import com.calbeza.gen6.cookies.CookieRepository
import com.calbeza.gen6.data.AttributeSet
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.OddsFormat
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.net.awaitOnMain
import com.calbeza.gen6.util.logIn
import com.calbeza.gen6.util.logOut
import com.calbeza.gen6.util.startStandIn
import com.calbeza.headermodule.AccountStart
import com.calbeza.headermodule.HeaderView2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.StandInServer

/** Logout from the members menu the logged-in header opens: the session ends and the header offers login again. */
@RunWith(RobolectricTestRunner::class)
class MembersMenuLogoutTest {
    private val start = AccountStart(loggedIn = true)
    @After fun stop() = start.stop()

    @Test
    fun logoutFromTheMenuTheHeaderOpensEndsTheSession() {
        start.tap(start.tagged("hob"))
        start.tap(start.await<LogoutMenuItem>())

        assertNotNull(start.await { start.server.records().firstOrNull { it.path == "/Members/lp/logout/default.aspx" } })
        assertNotNull(start.await<HeaderView2>(15_000))
    }
}
