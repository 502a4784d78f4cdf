package com.calbeza.quickdepositmodule

import android.content.pm.PackageInfo
import com.calbeza.applicationpreferences.GooglePaySupported
import com.calbeza.applicationpreferences.MOSUserPreferences
import com.calbeza.cardstack.WebCard
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.util.UserPreferences
import com.calbeza.gen6.util.logIn
import com.calbeza.headermodule.CloseIconView
import com.calbeza.headermodule.HeaderView
import com.calbeza.headermodule.awaitView
import com.calbeza.headermodule.startApp
import com.calbeza.startupmodule.Startup
import com.google.android.gms.wallet.Wallet
import java.util.Base64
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
        // The message grows its holder below the fields to the message's height.
        assertNotNull(start.await { start.views(form).filterIsInstance<ErrorContainer>().singleOrNull()?.takeIf { it.height >= it.children.single().height && it.height > 1f } })
        amount.text = "20"; cvv.text = ""; start.tap(button)            // no CVV
        start.await(500) { null }
        assertEquals(0, deposits().size)

        cvv.text = "123"; start.tap(button)
        assertNotNull(start.await { start.server.records().firstOrNull { it.path == "/moswrapperapi/querypayment" } })
        assertTrue(deposits().single().body, "\"Transaction\":{\"CV2\":\"123\",\"Amount\":20.0}" in deposits().single().body)
        val depositAt = start.server.records().indexOf(deposits().single())
        assertNotNull(start.await(10_000) { start.server.records().drop(depositAt).firstOrNull { it.path == "/balancedataapi/pullbalance" } })

        // The account writes amounts with a decimal comma.
        amount.text = "20,5"; cvv.text = "123"; start.tap(button)
        assertNotNull(start.await { deposits().getOrNull(1)?.takeIf { "\"Amount\":20.5}" in it.body } })
    }
}

/** The header's deposit button, Google Pay the account's default, the user data fetched. */
private fun Startup.googlePayFromTheHeader(setUp: MOSUserPreferences.() -> Unit = {}) {
    var fetched = false
    UserPreferences.initializeAdditionalPreferences<MOSUserPreferences>().apply { fetchUserData { fetched = true } }
        .also { await { fetched.takeIf { it } } }.apply { setGooglePayDefault(true); setUp() }
    tap(awaitView<HeaderView>()!!.children.filterIsInstance<ContextualView>().first())
}

/** A store install with Play services, Google Pay set up for the account: its pay button from the header's deposit. */
private fun Startup.googlePayFromAStoreInstall(): DepositInfoView {
    shadowOf(activity.packageManager).apply {
        setInstallSourceInfo(activity.packageName, "com.android.vending", "com.android.vending")
        installPackage(PackageInfo().apply { packageName = "com.google.android.gms"; longVersionCode = 12_000_000 })
    }
    googlePayFromTheHeader {
        setGooglePayCredentials("gateway:merchant")
        setGooglePaySupported(GooglePaySupported(arrayOf("visa", "mastercard"), "2"))
    }
    return await { find<DepositInfoView>() }!!
}

/** Google Pay is the account's default but this install can't pay with it (sideloaded): the header's deposit opens the members deposit page. */
@RunWith(RobolectricTestRunner::class)
class GooglePayFallbackTest {
    private val start = startApp(loggedIn = true)
    @After fun stop() = start.server.stop()

    @Test
    fun unavailableGooglePayOpensTheDepositPage() {
        start.googlePayFromTheHeader()
        val page = start.await { start.find<WebCard>() }!!
        assertTrue(page.url, "/redirectionapi/router?pageid=7" in page.url!!)
    }
}

/** A store install with Play services, but the wallet can't pay (the stand-in's answer): the deposit fails and nothing is posted. */
@RunWith(RobolectricTestRunner::class)
class GooglePayRefusedTest {
    private val start = startApp(loggedIn = true)
    @After fun stop() = start.server.stop()

    @Test
    fun walletRefusalFailsTheDepositWithoutPosting() {
        val pay = start.googlePayFromAStoreInstall()
        start.find<QuickDepositAmountField>()!!.text = "25"
        start.tap(pay)
        assertNotNull(start.showing("Deposit failed"))
        assertTrue(start.server.records().none { "googlepay" in it.path })
    }
}

/** A store install whose wallet can pay (the stand-in set to paid, by this test alone): the wallet is asked for the amount to the cent. */
@RunWith(RobolectricTestRunner::class)
class GooglePayPaidTest {
    private val start = startApp(loggedIn = true)
    @After fun stop() { Wallet.standInPaid = false; start.server.stop() }

    @Test
    fun walletIsAskedForTheAmountTyped() {
        Wallet.standInPaid = true
        val pay = start.googlePayFromAStoreInstall()
        start.find<QuickDepositAmountField>()!!.text = "10.2"
        start.tap(pay)
        val post = start.await(15_000) { start.server.records().firstOrNull { it.path == "/moswrapperapi/processgooglepaypaymentasync" } }!!
        val token = String(Base64.getDecoder().decode(Regex("\"EncodedPaymentToken\":\"([^\"]*)\"").find(post.body)!!.groupValues[1]))
        assertTrue(token, "10.20" in token)
    }
}

/**
 * Quick deposit as the header's deposit opens it: the form slides out below the balance panel, not under it;
 * closed with the header's close icon and opened again, it shows again and a deposit goes through.
 */
@RunWith(RobolectricTestRunner::class)
class QuickDepositFromHeaderTest {
    private val start = startApp(loggedIn = true)
    @After fun stop() = start.server.stop()

    @Test
    fun formSlidesOutBelowTheBalancePanelAndShowsAgainAfterTheCloseIcon() {
        val header = start.awaitView<HeaderView>()!!
        start.pageSendsWebsiteConfig()   // the pushed config's BL=0: the logged-in balance is pulled
        start.tap(header.children.filterIsInstance<ContextualView>().first())
        val panel = start.awaitView<QuickDepositPanel>()!!
        assertNotNull(start.await { start.views(panel).filterIsInstance<WithdrawableLabel>().single().headerText.text.takeIf { it == "120.00" } })
        assertNotNull(start.await { start.find<QuickDepositSection>()?.takeIf { panel.height > 0 && it.y >= panel.y + panel.height } })
        // The amount field's minimum hint is centred in it, clear of the amount typed at its left.
        val field = start.find<QuickDepositAmountField>()!!
        assertNotNull(start.await { start.views(field).filterIsInstance<ContextualView>().single().takeIf { it.width > 0 && kotlin.math.abs(it.x + it.width / 2 - field.width / 2) <= 1 } })

        start.tap(header.children.filterIsInstance<CloseIconView>().first())
        assertNotNull(start.await { Unit.takeIf { start.find<QuickDepositSection>() == null } })
        start.tap(header.children.filterIsInstance<ContextualView>().first())
        val form = start.await { start.find<QuickDepositSection>()?.takeIf { it.visible && it.y >= panel.y + panel.height } }!!
        start.views(form).filterIsInstance<QuickDepositAmountField>().single().text = "40"
        start.views(form).filterIsInstance<CvvInputField>().single().text = "123"
        start.tap(start.views(form).filterIsInstance<QuickDepositView>().single())
        assertNotNull(start.await(15_000) { start.server.records().dropWhile { it.path != "/moswrapperapi/processquickdepositasync" }.firstOrNull { it.path == "/balancedataapi/pullbalance" } })
    }
}
