package com.calbeza.membersmenumodule

import android.app.KeyguardManager
import android.hardware.biometrics.BiometricManager
import com.calbeza.biometricloginmodule.biometrics.BiometricLoginManager
import com.calbeza.gen6.cookies.CookieRepository
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.headermodule.awaitView
import com.calbeza.headermodule.startApp
import com.calbeza.headermodule.tagged
import com.calbeza.loginmodule.DeviceKeyStore
import com.calbeza.loginmodule.PasscodeSetupView
import com.calbeza.startupmodule.Startup
import java.security.Security
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

/** The members menu the logged-in header opens, on the tab of this SY code (1 odds, 2 offers, 3 alerts, 4 settings). */
internal fun Startup.openMenuTab(sy: String) {
    tap(tagged("hob")!!)
    val menu = awaitView<TabMenuView>()!!
    val tabs = await { DataRegistry.stemStore.getStem(MenuTopic.TOPIC.value)?.visibleChildren?.takeIf { it.isNotEmpty() } }!!
    menu.onTabSelected(tabs.first { it.data[HashedValue.syCode] == sy })
}

internal fun Startup.sent(path: String) = await(15_000) { server.records().firstOrNull { it.path == path } }

/** The alerts tab shows the device's global alerts; switching winning-bets alerts on sends the new flag. */
@RunWith(RobolectricTestRunner::class)
class MembersMenuAlertsTest {
    private val start = startApp(loggedIn = true)
    @After fun stop() = start.server.stop()

    @Test
    fun alertsTabSendsTheFlagOfTheToggleSwitchedOn() {
        start.openMenuTab("3")
        val winningBets = start.awaitView<MembersMenuView.WinningBetsToggleItem>()!!
        assertNotNull(start.sent("/pushnotificationsapi/getglobalalerts"))
        start.tap(start.views(winningBets).filterIsInstance<ToggleSwitch>().first())
        assertEquals("2", Regex("\"Flag\":(\\d+)").find(start.sent("/pushnotificationsapi/setglobalalerts")!!.body)?.groupValues?.get(1))
    }
}

/** The offers tab lists the offers; a paused one is resumed, an offer's terms open, the refer-a-friend card is hidden. */
@RunWith(RobolectricTestRunner::class)
class MembersMenuOffersTest {
    private val start = startApp(loggedIn = true)
    @After fun stop() = start.server.stop()

    @Test
    fun offersTabResumesShowsTermsAndHides() {
        start.tap(start.tagged("hob")!!)
        start.tap(start.await { start.find<OffersTopicView2>()?.takeIf { it.visible && it.width > 0 } }!!) // shown (no country list in the config), sized to its text
        val cards = start.await(15_000) { start.views(start.activity.window.decorView).filterIsInstance<OfferCardView2>().takeIf { it.size == 2 } }!!
        val paused = cards.first { it.stem?.data?.get(HashedValue.offerId) == "102" }
        start.tap(start.await { start.views(paused).filterIsInstance<SkinnedIcon>().firstOrNull() }!!)
        assertEquals("102", start.sent("/offersapi/switch/")?.query?.get("productid"))

        val active = cards.first { it.stem?.data?.get(HashedValue.offerId) == "101" }
        start.tap(start.views(active).filterIsInstance<ValidatedLayout>().last { it.tapHandler != null })
        assertNotNull(start.awaitView<OfferTermsPopup>())
        assertNotNull(start.showing("Qualifying bets must be settled within 7 days."))

        start.tap(start.awaitView<OfferCardView3.CrossIconView>()!!)
        assertEquals("RAF", start.sent("/offersapi/hide/")?.query?.get("type"))
        assertNotNull(start.await { Unit.takeIf { start.find<OfferCardView3>() == null } })
    }
}

/**
 * The settings tab's login toggles: passcode opens its setup under the backend's rules; fingerprint keeps a new PIN
 * in the device key store and registers it for the fingerprint login.
 */
@RunWith(RobolectricTestRunner::class)
class MembersMenuLoginTogglesTest {
    private val start = startApp(loggedIn = true)
    @After fun stop() = start.server.stop()

    @Test
    fun passcodeToggleOpensItsSetupAndFingerprintToggleRegistersAStoredPin() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsKeyguardSecure(true)
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        Security.addProvider(DeviceKeyStore())
        // The device and token the members login sets for the stand-in's user (accounts.json).
        CookieRepository.instance.setCookieValue("aaat", "", "di=dv-51c3&at=at-9f2d11&un=tester1")
        start.openMenuTab("4")

        start.tap(start.awaitView<LoginSwitchItem>()!!.switchButton)
        assertNotNull(start.sent("/moswrapperapi/pinvalidationrules"))
        assertNotNull(start.awaitView<PasscodeSetupView>())
        start.tap(start.find<FingerprintToggleRow>()!!.switchButton)
        assertNotNull(start.await(15_000) { start.server.records().firstOrNull { it.path == "/moswrapperapi/setpin" && "Fingerprint" in it.body } })
        assertEquals(8, BiometricLoginManager.instance.getStoredPin()?.length)
    }
}
