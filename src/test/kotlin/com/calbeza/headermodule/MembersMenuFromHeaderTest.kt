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
        val menu = start.awaitView<MembersMenuModule>()!!
        // It slides out below the header (under the regulatory bar), whose members button shows as its close icon.
        assertNotNull(start.await { Unit.takeIf { menu.windowLocation.y >= header.windowLocation.y + header.height } })
        // Under the stand-in no config update asks for the balance yet: the pull is asked for here.
        DataRegistry.user.balanceData.refresh()
        assertNotNull(start.await(15_000) { start.texts().firstOrNull { it == "125.50" } })

        // The close icon slides the menu away; the deposit button then opens the header's quick deposit.
        start.tap(header.children.filterIsInstance<CloseIconView>().single { it.visible })
        assertNotNull(start.await { Unit.takeIf { !menu.isAttachedToWindow } })
        start.tap(header.children.filterIsInstance<ContextualView>().first())
        assertNotNull(start.await { start.views(start.activity.window.decorView).firstOrNull { it is QuickDepositModule && it.delegate == header } })
    }
}
