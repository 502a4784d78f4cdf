/*
 * Coordinates login by reading the login mode stored in the "aaat" cookie and building the
 * matching LoginCallback2 protocol by reflection. Setting a "pstk" cookie with a non-empty session
 * id reloads the authentication methods once, may revert a token whose mode is no longer offered,
 * and then selects the protocol. startLogin passes a login type to the current protocol, or queues
 * it until selectProtocol replays it for the standard mode. Reverting posts the stored token and
 * device id to the server and, on a response, falls back to the standard dialogue. reset closes
 * the protocol, picks a new one and notifies delegates in reverse order.
 */
package com.calbeza.loginmodule

import com.calbeza.biometricloginmodule.biometrics.BiometricLoginManager
import com.calbeza.gen6.cookies.CookieListener
import com.calbeza.gen6.cookies.CookieRepository
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.delegate.DelegateList
import com.calbeza.gen6.delegate.Delegates
import com.calbeza.gen6.net.ContentType
import com.calbeza.gen6.net.HTTPLoader
import com.calbeza.gen6.net.HttpMethod
import com.calbeza.gen6.net.HttpRequest
import com.calbeza.gen6.net.QueryParams
import com.calbeza.gen6.util.UserPreferences
import com.calbeza.sportsbook.App
import com.google.gson.JsonObject
import java.net.HttpCookie
import kotlin.reflect.KClass
import kotlin.reflect.full.primaryConstructor

class LoginController : Delegates<LoginTypeListener> by DelegateList(),
    CookieListener {

    /**
     * Set true when startLogin hands a login type to a protocol and cleared by reset;
     * shouldResetOnCancel and reset read it.
     */
    var isLoginCompleted: Boolean = false
    /**
     * Guard for syncAuthTokenOnce; of the code here, only handleSessionResponse clears it, so
     * later syncs are skipped until that runs.
     */
    var isSessionSyncing: Boolean = false

    // True when the last reset ended a login started here with the user logged in, so a fresh
    // login can be told from a session that was already logged in.
    var hasJustLoggedIn: Boolean = false
        private set

    class RevertAuthTokenListener(val listener: () -> Unit) {

        fun invokeListener() {
            listener.invoke()
        }
    }

    private var protocol: LoginCallback2? = null
    private var fingerprintHelper: BiometricLoginHandler? = null
    private var sessionRequest: LoginService? = null
    private var pendingLoginType: ContentScope? = null

    /**
     * Repeated values are ignored, and delegates are not notified when the mode becomes null.
     */
    var loginMode: AuthMethod? = null
        set(value) {
            if (field == value) return
            field = value
            if (value != null) {
                delegates.forEach { it.onLoginTypeChanged(value) }
            }
        }

    /**
     * Each class is built through its primary constructor called with no arguments, so it needs a
     * constructor that takes none.
     */
    private val protocols: Map<AuthMethod, KClass<out LoginCallback2>> =
        mapOf(
            AuthMethod.Standard to LoginDialoguePresenter::class,
            AuthMethod.Passcode to LoginFlowController::class,
            AuthMethod.KML to LoginLauncher::class,
            AuthMethod.AndroidFingerprint to BiometricLoginHandler::class
        )

    init {
        CookieRepository.instance.addDelegate(this)
    }

    /**
     * Uses the "am" entry of the "aaat" cookie; when that entry is missing the mode is Standard.
     */
    private fun readLoginMode(): AuthMethod =
        CookieRepository.instance.getCookieValue("aaat", "am")
            ?.let { AuthMethod.fromCode(it) } ?: AuthMethod.Standard


    private fun selectProtocol() {
        loginMode = readLoginMode()
        val mode = loginMode ?: return

        // Builds a new protocol instance for the current mode each time this runs.
        protocol = protocols[mode]?.primaryConstructor?.call() as LoginCallback2


        // The helper exists only when the methods list contains "Touch" or "Fingerprint"; when the
        // preferences or the list are null, the previous helper is kept.
        UserPreferences.initializeAdditionalPreferences<LoginPreferences>()
            ?.let { preferences ->
                preferences.authenticationMethods?.let { list ->
                    if(list.indexOf("Touch") > -1 ||
                        list.indexOf("Fingerprint") > -1) {
                        fingerprintHelper = BiometricLoginHandler()
                    } else {
                        fingerprintHelper = null
                    }
                }
            }


        // A queued login is replayed only in Standard mode; in any other mode it stays queued
        // until clearPending or a later selection.
        pendingLoginType?.let { loginType ->
            if(mode == AuthMethod.Standard) {
                pendingLoginType = null
                startLogin(loginType)
            }
        }
    }

    /**
     * When a device id is stored, pending biometric attempts are cleared and cancelled before the
     * revert request, so a biometric prompt cannot run against a token that is being reverted.
     */
    fun revertAuthTokenIfNeeded(listener: RevertAuthTokenListener? = null) {

        val authToken = CookieRepository.instance.getCookieValue("aaat")

        // Avoid running any further if we're already valid!
        if(DataRegistry.user.isLoggedIn && authToken == null) {
            return
        }

        // We have a token so maybe we can revert authentication?
        authToken?.let { aaat ->
            CookieRepository.instance.getCookieValue("aaat", "di")?.let {
                fingerprintHelper?.clearLoginAttempts()
                fingerprintHelper?.cancelBiometricAuth()
            }
        }
        revertAuthToken(listener)
    }

    /**
     * Reading this has a side effect: when "at" is missing, revertAuthTokenIfNeeded runs, but
     * revertAuthToken then stops at its "at" check, so no request is sent.
     */
    val authToken: String? get() = CookieRepository.instance.getCookieValue("aaat", "at").apply {
        if(this == null) revertAuthTokenIfNeeded()
    }

    /**
     * Likewise, with no device id revertAuthToken returns at its first check, so only the early
     * checks in revertAuthTokenIfNeeded run.
     */
    val deviceId : String? get() {
        val deviceId = CookieRepository.instance.getCookieValue("aaat", "di");
        if(deviceId == null) {
            revertAuthTokenIfNeeded()
        }
        return deviceId;
    }

    /**
     * Needs both "di" and "at" from the "aaat" cookie; if either one is missing, nothing happens
     * and the listener is not called.
     */
    fun revertAuthToken(listener: RevertAuthTokenListener? = null) {
        val deviceId = CookieRepository.instance.getCookieValue("aaat", "di") ?: return // Don't have an device id then we dont need to run this code
        CookieRepository.instance.getCookieValue("aaat", "at")?.let { aaat->

            HTTPLoader().apply {

                // Runs whatever the body of the response is. After the methods reload, the
                // controller is forced to the standard dialogue and Standard mode, and only then
                // is the listener told.
                onBytes = {
                    UserPreferences.initializeAdditionalPreferences<LoginPreferences>()?.let { preferences ->
                        preferences.clear()
                        preferences.loadAuthenticationMethods {
                            protocol = LoginDialoguePresenter()
                            loginMode = AuthMethod.Standard
                            listener?.invokeListener()
                        }
                    }
                }

                load(
                    DataRegistry.config.domain.toHostWithScheme() + "/moswrapperapi/revertauthorisationtoken",
                    HttpRequest().apply {
                        this.contentType = ContentType.TEXT_JSON
                        this.method = HttpMethod.POST
                        // Built as a JSON object so cookie values are escaped
                        data = JsonObject().apply {
                            addProperty("AuthenticationToken", aaat)
                            addProperty("DeviceId", deviceId)
                        }.toString()
                    }
                )
            }
        }
    }

    /**
     * Only the "pstk" cookie matters here. An empty session id stops the work, so the mode is
     * refreshed and the sync starts only once a session exists.
     */
    override fun onCookieSet(cookie: HttpCookie) {
        if(cookie.name == "pstk") {

            val sessionId = CookieRepository.instance.getSessionIdCookie()

            if(sessionId == "") return

            loginMode = readLoginMode()
            syncAuthTokenOnce()
        }
    }

    /**
     * The setter discards its value. The getter is true only when the stored methods contain
     * "Pin", and false when the preferences or the list are null.
     */
    var hasPinLogin : Boolean
        get() {
            UserPreferences.initializeAdditionalPreferences<LoginPreferences>()
                ?.authenticationMethods
                ?.let { methods ->
                    if(methods.indexOf("Pin") > -1) {
                        return true;
                    }
                }
                ?: return false
            return false;
        }
        set(value) {}

    /**
     * Same as hasPinLogin, but checks for "Touch".
     */
    var hasTouchLogin : Boolean
        get() {
            UserPreferences.initializeAdditionalPreferences<LoginPreferences>()
                ?.authenticationMethods
                ?.let { methods ->
                    if(methods.indexOf("Touch") > -1) {
                        return true;
                    }
                }
                ?: return false
            return false;
        }
        set(value) {}

    /**
     * Once this guard is set, later cookie events do not reload methods until
     * handleSessionResponse clears it.
     */
    fun syncAuthTokenOnce() {

        if(isSessionSyncing) return
        isSessionSyncing = true

        UserPreferences.initializeAdditionalPreferences<LoginPreferences>()
            ?.let { preferences ->
                preferences.loadAuthenticationMethods {

                    preferences.authenticationMethods?.let { methods ->
                        val loginMode = readLoginMode()
                        // If the cookie still says KML but the server's method list no longer has
                        // the KML label, the token is reverted before the protocol is selected.
                        if (loginMode == AuthMethod.KML && methods.contains(LoginMethod.KML.label).not()) {
                            revertAuthTokenIfNeeded()// KML is no longer an available method
                        }
                    }

                    selectProtocol()
                }
            }
    }

    /**
     * With a protocol, the login is marked as started and the type goes straight to it.
     */
    fun startLogin(loginType: ContentScope) {
        protocol?.run {
            // Without a protocol the login type is queued and isLoginCompleted stays unchanged until
            // selectProtocol replays it.
            isLoginCompleted = true
            onStateChanged(loginType)
        } ?: run {
            pendingLoginType = loginType
        }
    }

    fun handleSessionResponse(params: QueryParams? = null) {
        // Clearing preferences and the sync guard first lets syncAuthTokenOnce reload the methods
        // and pick a protocol again.
        UserPreferences.initializeAdditionalPreferences<LoginPreferences>()?.clear()

        isSessionSyncing = false
        syncAuthTokenOnce()

        // The service is kept in sessionRequest; a missing params value becomes an empty
        // QueryParams.
        LoginService().also { sessionRequest = it }.postLogout(params ?: QueryParams())
    }

    fun promptFingerprintIfSupported() {
        val context = App.applicationContext ?: return

        // Needs an application context, available biometrics and a fingerprint helper; otherwise
        // nothing is prompted.
        if (BiometricLoginManager.instance.isBiometricAvailable(context)) {
            fingerprintHelper?.onStart()
        }
    }

    fun isNonStandardLogin(): Boolean = readLoginMode() != AuthMethod.Standard

    fun isFingerprintMode(): Boolean
    {
        val mode = readLoginMode()
        return mode == AuthMethod.AndroidFingerprint;
    }

    fun isPasscodeMode(): Boolean = readLoginMode() == AuthMethod.Passcode

    // Drops a login queued by startLogin before a protocol was chosen.
    fun clearPending() {
        pendingLoginType = null
    }

    // A cancelled login resets the controller only when a non-standard login was started and not
    // yet reset; the standard login popup stays and shows the failure.
    fun shouldResetOnCancel(): Boolean = isLoginCompleted && isNonStandardLogin()

    fun cancelFingerprint(){
        fingerprintHelper?.onAction()
    }

    fun logoutPasscode(){
        // Each call acts on a new LoginFlowController, not on the current protocol.
        LoginFlowController().onAction()
    }

    fun resumeFingerprint() {
        fingerprintHelper?.onStop()
    }

    fun logoutPasscodeAll(){
        LoginFlowController().onStop()
    }

    fun reset() {
        // Must be computed before isLoginCompleted is cleared; for example, a login started here
        // with the user now logged in gives true, and a reset with no login started gives false.
        hasJustLoggedIn = isLoginCompleted && DataRegistry.user.isLoggedIn
        isLoginCompleted = false
        protocol?.close()
        loginMode = readLoginMode()
        // The protocol is rebuilt from the cookie mode, so a later startLogin goes to a fresh
        // instance.
        protocol = protocols[loginMode ?: AuthMethod.Standard]?.primaryConstructor?.call()
        // Notify delegates from last to first
        for (index in delegates.size - 1 downTo 0) {
            delegates[index].onLoginFinished()
        }
    }

    fun revertAuthorisation() {
        // Read before the request is sent, so the callback acts on the mode in effect when the
        // revert began, whatever the cookie holds later.
        val wasFingerprintMode = isFingerprintMode()

        revertAuthTokenIfNeeded(RevertAuthTokenListener {
            if (wasFingerprintMode) {
                delegates.forEach { it.onFingerprintLoginReverted() }
            }
            // After the revert, a default login starts on the standard protocol set in the
            // response handler.
            startLogin(ContentScope.DEFAULT)
        })
    }
}
