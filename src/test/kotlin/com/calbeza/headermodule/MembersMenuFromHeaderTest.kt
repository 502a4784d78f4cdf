package com.calbeza.headermodule

import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.membersmenumodule.MembersMenuModule
import com.calbeza.quickdepositmodule.QuickDepositModule
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The logged-in header: offers, the members button (members menu, balance), then the deposit button (quick deposit). */
@RunWith(RobolectricTestRunner::class)
class MembersMenuFromHeaderTest {
    private val start = startApp(loggedIn = true)
    @After fun stop() = start.server.stop()

    @Test
    fun loggedInHeaderOpensQuickDepositAndTheMembersMenuShowingTheBalance() {
        val pages = navigations()
        val header = start.awaitView<HeaderView>()!!
        start.tap(start.await { header.children.filterIsInstance<HeaderButton2>().first().takeIf { it.visible } }!!) // shown: the config gives no country list
        assertNotNull(start.await { pages.firstOrNull { it.startsWith(start.server.httpUrl() + "/promotions?platformid=") } })
        start.tap(start.tagged("hob")!!)
        assertNotNull(start.awaitView<MembersMenuModule>())
        // Under the stand-in no config update asks for the balance yet: the pull is asked for here.
        DataRegistry.user.balanceData.refresh()
        assertNotNull(start.await(15_000) { start.texts().firstOrNull { it == "125.50" } })

        // The close icon slides the menu away; the deposit button then opens the header's quick deposit.
        start.tap(header.children.filterIsInstance<CloseIconView>().first())
        start.tap(header.children.filterIsInstance<ContextualView>().first())
        assertNotNull(start.await { start.views(start.activity.window.decorView).firstOrNull { it is QuickDepositModule && it.delegate == header } })
    }
}
