package com.calbeza.loginmodule

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import android.security.keystore.KeyGenParameterSpec
import android.view.View
import com.calbeza.betslipmodule.ScriptRecordingWebView
import com.calbeza.betslipmodule.scripts
import com.calbeza.biometricloginmodule.biometrics.BiometricLoginManager
import com.calbeza.cardstack.WebCard
import com.calbeza.gen6.cookies.CookieRepository
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.navigation.Navigator
import com.calbeza.gen6.ui.NativeEvent
import com.calbeza.gen6.ui.TextInputField
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.util.SESSION
import com.calbeza.headermodule.HeaderView
import com.calbeza.pushnotificationslib.post
import com.calbeza.startupmodule.Startup
import java.io.InputStream
import java.io.OutputStream
import java.net.URL
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/* The login jobs from the app's start (startupmodule.Startup) against the stand-in, whose users file
 * (stubs/data/accounts.json) knows tester1 / Secret12. Each job is its own class: a fresh process. */

internal fun Startup.tagged(tag: String): View? = await { views(activity.window.decorView).firstOrNull { it.contentDescription == tag } }

/** The main screen; its page's load through the app's proxy would make the stand-in the cookies' domain (no page loads here). */
private fun Startup.mainScreen() {
    networkUp()
    pageSendsSportsConfiguration()
    CookieRepository.instance.activeDomain = URL(server.httpUrl())
}

/** The logged-out header's login button, then the login popup's fields and its login button. */
internal fun Startup.enterLogin(username: String, password: String) {
    tap(tagged("hlb") as ValidatedLayout)
    (tagged("unf") as TextInputField).text = username
    (tagged("pwd") as TextInputField).text = password
    tap(tagged("lmb") as ValidatedLayout)
}

/** A password login that ends: the pages reload with the session and post the sports configuration. */
private fun Startup.logIn() {
    enterLogin("tester1", "Secret12")
    assertNotNull(await(15_000) { server.records().firstOrNull { it.path == "/loginpageredirectapi/redirect" } })
    pageSendsSportsConfiguration()
    assertNotNull(await(15_000) { find<HeaderView>() })
}

/** The logout the members menu's logout item runs; the session ends. */
private fun Startup.logOut() {
    LoginSingleton.getInstance().handleSessionResponse(null)
    assertNotNull(await(15_000) { Unit.takeIf { !DataRegistry.user.isLoggedIn } })
}

/** The user types digits into the popup's hidden number field, one key at a time (after a pause: replies come in). */
private fun Startup.type(popup: View, digits: String) {
    await(500) { null }
    val field = views(popup).filterIsInstance<TextInputField>().first()
    digits.forEach { field.text += it }
}

/** Passcodes typed into the passcode login popup showing, each once the app has sent the one before. */
private fun Startup.enterPasscodes(vararg pins: String) {
    val view = await { find<PasscodeLoginView>()?.takeIf { it.isAttachedToWindow } }!!
    for (pin in pins) {
        val sent = pinLogins("1").size
        type(view, pin)
        assertNotNull(await(15_000) { pinLogins("1").takeIf { it.size == sent + 1 } })
    }
}

private fun Startup.pinLogins(method: String) = server.records().filter { it.path == "/members/lp/default.aspx" && "AuthenticationMethod=$method" in it.body }

/** Password login from the header: session, cookies and user set, the logged-in header shown. */
@RunWith(RobolectricTestRunner::class)
class PasswordLoginTest {
    private val start = Startup()
    @After fun stop() = start.server.stop()

    @Test
    fun passwordLoginFromTheHeaderSetsSessionCookiesAndUser() {
        start.mainScreen()
        start.logIn()
        assertTrue(DataRegistry.user.isLoggedIn)
        assertEquals(SESSION, CookieRepository.instance.getSessionIdCookie())
        assertEquals("tester1", CookieRepository.instance.getCookieValue("aaat", "un"))
        assertEquals("tester1", DataRegistry.user.userId)
    }
}

/** Short entries are refused in the popup without a request; remember me logs in with the token method (3). */
@RunWith(RobolectricTestRunner::class)
class LoginLocalChecksTest {
    private val start = Startup()
    @After fun stop() = start.server.stop()

    @Test
    fun shortEntriesSendNothingAndRememberMeAsksForAToken() {
        start.mainScreen()
        start.enterLogin("t", "Secret12")
        (start.tagged("unf") as TextInputField).text = "tester1"
        (start.tagged("pwd") as TextInputField).text = "Sec"
        start.tap(start.tagged("lmb") as ValidatedLayout)
        assertEquals(null, start.await(1_000) { start.server.records().firstOrNull { it.path == "/members/lp/default.aspx" } })

        (start.tagged("pwd") as TextInputField).text = "Secret12"
        start.tap(start.tagged("kml") as ValidatedLayout)
        start.tap(start.tagged("lmb") as ValidatedLayout)
        assertNotNull(start.await(15_000) { start.server.records().firstOrNull { it.path == "/loginpageredirectapi/redirect" } })
        assertEquals(1, start.pinLogins("3").size)
    }
}

/** A wrong password is refused: the popup stays and shows the failure, no redirect is asked for, no one is logged in. */
@RunWith(RobolectricTestRunner::class)
class WrongPasswordTest {
    private val start = Startup()
    @After fun stop() = start.server.stop()

    @Test
    fun wrongPasswordIsRefusedWithItsMessage() {
        start.mainScreen()
        start.enterLogin("tester1", "Wrong999")
        assertNotNull(start.showing("Login failed"))
        assertNull(start.await(500) { Unit.takeIf { "Login failed" !in start.texts() } })
        assertFalse(DataRegistry.user.isLoggedIn)
        assertTrue(start.server.records().none { it.path == "/loginpageredirectapi/redirect" })
    }
}

/** Logout ends the session at the members logout and brings back the header's login button. */
@RunWith(RobolectricTestRunner::class)
class LogoutTest {
    private val start = Startup()
    @After fun stop() = start.server.stop()

    @Test
    fun logoutEndsTheSession() {
        start.mainScreen()
        start.logIn()
        start.logOut()
        assertTrue(start.server.records().any { it.path == "/Members/lp/logout/default.aspx" })
        assertNotNull(start.tagged("hlb"))
    }
}

/**
 * Passcode: set up (what the settings toggle starts) under the backend's rules, entered twice. After logout the login
 * asks for it: wrong ones are refused, the right one logs in.
 */
@RunWith(RobolectricTestRunner::class)
class PasscodeLoginTest {
    private val start = Startup()
    @After fun stop() = start.server.stop()

    @Test
    fun passcodeSetTwiceThenWrongOnesAreRefusedAndTheRightOneLogsIn() {
        noBiometrics()
        start.mainScreen()
        start.logIn()
        LoginSingleton.getInstance().logoutPasscodeAll()
        val setup = start.await { start.find<PasscodeSetupView>() }!!
        repeat(2) { start.type(setup, "2468"); start.tap(setup.children[2] as ValidatedLayout) }
        val done = start.await(15_000) { start.find<PasscodeSetView>() }!!
        start.tap(start.views(done).filterIsInstance<ValidatedLayout>().last { it.tapHandler != null }) // continue
        start.logOut()

        start.tap(start.tagged("hlb") as ValidatedLayout)
        start.enterPasscodes("1357", "9753", "2468")
        assertNotNull(start.await(15_000) { Unit.takeIf { DataRegistry.user.isLoggedIn } })
    }
}

/** Three wrong passcodes in a row end the passcode login: its popup goes, the fallback shows; its continue opens the login popup. */
@RunWith(RobolectricTestRunner::class)
class PasscodeThreeTriesTest {
    private val start = Startup()
    @After fun stop() = start.server.stop()

    @Test
    fun thirdWrongPasscodeEndsThePasscodeLogin() {
        noBiometrics()
        start.mainScreen()
        start.logIn()
        PasscodeSetupPresenter().submitPasscode("2468")
        assertNotNull(start.await(15_000) { CookieRepository.instance.getCookieValue("aaat", "am")?.takeIf { it == "1" } })
        start.logOut()

        start.tap(start.tagged("hlb") as ValidatedLayout)
        start.enterPasscodes("1357", "1357", "1357")
        assertNotNull(start.await(15_000) { start.find<BiometricFallbackView>() })
        assertFalse(DataRegistry.user.isLoggedIn)
        start.tap(start.tagged("pfcb") as ValidatedLayout)
        assertNotNull(start.await(15_000) { start.find<LoginView>() })
    }
}

/**
 * Biometric: turned on (what the settings fingerprint toggle starts), a new PIN is kept in the device key store and
 * registered for the fingerprint method; after logout the login is the biometric prompt, a recognised finger logs in.
 */
@RunWith(RobolectricTestRunner::class)
class BiometricLoginTest {
    private val start = Startup()
    @After fun stop() = start.server.stop()

    @Test
    fun biometricSetUpThenTheBiometricPromptLogsIn() {
        biometricDevice()
        start.mainScreen()
        start.logIn()
        LoginSingleton.getInstance().resumeFingerprint()
        assertNotNull(start.await(15_000) { CookieRepository.instance.getCookieValue("aaat", "am")?.takeIf { it == "5" } })
        assertTrue(start.server.records().any { it.path == "/moswrapperapi/setpin" && "Fingerprint" in it.body })
        assertEquals(8, BiometricLoginManager.instance.getStoredPin()?.length)
        start.logOut()

        start.tap(start.tagged("hlb") as ValidatedLayout)
        assertEquals("Please authenticate", start.await { ShadowBiometricPrompt.getCurrentPrompt() }?.title.toString())
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        assertNotNull(start.await(15_000) { Unit.takeIf { DataRegistry.user.isLoggedIn } })
        assertEquals(1, start.pinLogins("5").size)
    }
}

/**
 * After a password login on a device with biometrics the app offers to turn them on; taking the offer keeps a new PIN
 * for the fingerprint method and shows that biometric login is set up.
 */
@RunWith(RobolectricTestRunner::class)
class BiometricOfferTest {
    private val start = Startup()
    @After fun stop() = start.server.stop()

    @Test
    fun passwordLoginOffersBiometricsAndTakingTheOfferSetsThemUp() {
        biometricDevice()
        start.mainScreen()
        start.logIn()
        val offer = start.await(15_000) { start.find<LoginOptionsView>() }!!
        start.tap(start.views(offer).filterIsInstance<BiometricsLabel>().first())
        assertNotNull(start.await(15_000) { start.find<BiometricLoginView2>() })
        assertTrue(start.server.records().any { it.path == "/moswrapperapi/setpin" && "Fingerprint" in it.body })
    }
}

/** A secure lock screen, biometrics that can authenticate (Robolectric's shadows) and the device key store. */
private fun biometricDevice() {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsKeyguardSecure(true)
    Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
    Security.addProvider(DeviceKeyStore())
}

/** A device without biometrics: a password login offers no biometric setup. */
private fun noBiometrics() = Shadow.extract<ShadowBiometricManager>(
    RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)

/** The device's key store, which Robolectric lacks: RSA key pairs made for an alias, kept in memory. */
class DeviceKeyStore : Provider("AndroidKeyStore", "1", "device key store (test)") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.RSA", Generator::class.java.name)
    }

    companion object { val pairs = mutableMapOf<String, KeyPair>() }

    class Generator : KeyPairGeneratorSpi() {
        private var alias = ""
        override fun initialize(keysize: Int, random: SecureRandom?) {}
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) { alias = (params as KeyGenParameterSpec).keystoreAlias }
        override fun generateKeyPair(): KeyPair = KeyPairGenerator.getInstance("RSA").genKeyPair().also { pairs[alias] = it }
    }

    class Store : KeyStoreSpi() {
        private class Cert(private val key: PublicKey) : Certificate("X.509") {
            override fun getEncoded(): ByteArray = key.encoded
            override fun verify(key: PublicKey) {}
            override fun verify(key: PublicKey, sigProvider: String) {}
            override fun toString() = "certificate of $key"
            override fun getPublicKey() = key
        }
        override fun engineGetKey(alias: String, password: CharArray?): Key? = pairs[alias]?.private
        override fun engineGetEntry(alias: String, protection: KeyStore.ProtectionParameter?) = pairs[alias]?.let { KeyStore.PrivateKeyEntry(it.private, arrayOf(Cert(it.public))) }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = pairs[alias]?.let { arrayOf(Cert(it.public)) }
        override fun engineGetCertificate(alias: String): Certificate? = engineGetCertificateChain(alias)?.first()
        override fun engineGetCreationDate(alias: String) = Date()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { pairs.remove(alias) }
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(pairs.keys)
        override fun engineContainsAlias(alias: String) = alias in pairs
        override fun engineSize() = pairs.size
        override fun engineIsKeyEntry(alias: String) = alias in pairs
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }
}

/**
 * OAuth: the members page asks for the identity provider's login (NAV_OAUTH); the app opens it in a custom tab,
 * and the link it receives back on .../oauth/external/callback hands the code (its last parameter) to the page's callback.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptRecordingWebView::class])
class OauthCallbackTest {
    private val start = Startup()
    @After fun stop() = start.server.stop()

    @Test
    fun theCallbackLinkHandsTheCodeToThePage() {
        start.mainScreen()
        Navigator.navigateTo("${start.server.httpUrl()}/members/lp/default.aspx")
        val page = start.await { start.find<WebCard>()?.webView }!!
        page.post(NativeEvent.Members, """{"message":"NAV_OAUTH","url":"https://idp.example.com/authorize"}""")
        val tab = start.await { shadowOf(start.activity).nextStartedActivityForResult }!!
        assertEquals("https://idp.example.com/authorize", tab.intent.dataString)

        ReflectionHelpers.callInstanceMethod<Any?>(Activity::class.java, start.activity, "onNewIntent", ClassParameter.from(Intent::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("https://www.northwind.example.com/oauth/external/callback?state=s1&code=c0de42"))))
        val js = start.await { page.scripts.firstOrNull { "NAV_OAUTH_COMPLETE" in it } }!!
        assertTrue(js, "\"code\":\"c0de42\"" in js)
    }
}
