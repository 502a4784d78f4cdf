/*
 * Coordinates biometric login and the popup that offers biometric setup, serving as the callback
 * target for several login interfaces. checkLoginState is the entry point. On its first call in
 * fingerprint mode with no logged-in user, it runs system biometric authentication and hands a
 * successful pin to LoginService. For a logged-in user it may instead show a LoginOptionsView
 * popup. A stored attempts counter from LoginPreferences and lastUserId limit how often that popup
 * appears: passcode requests raise the counter, while dismissal, stop and biometric completion
 * reset it. isProcessing keeps onStop and onAction from acting again while a PinSetupController
 * flow it started is under way.
 */
package com.calbeza.loginmodule

import com.calbeza.appsflyermodule.AppsFlyerEvent
import com.calbeza.appsflyermodule.AppsFlyerTracker
import com.calbeza.biometricloginmodule.biometrics.BiometricLoginManager
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.gen6.util.UserPreferences
import com.calbeza.sportsbook.App
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class BiometricLoginHandler :
    LoginCallback2,
    LoginCallback,
    PinActionListener,
    LoginListener {
    companion object {
        private const val NOT_ALLOWED_FLAG = "0"
    }

    /**
     * Raised by onStop once a login flow is requested. onAction and onStop return early while it
     * is set, and onConfirm, onDismiss and the revert-token callback in onAction lower it.
     */
    private var isProcessing = false
    /**
     * The popup shown by onStart. onConfirm and onDismiss act on it once and then drop it, so a
     * second call to either does nothing to the popup.
     */
    private var biometricPrompt: LoginOptionsView? = null
    private val biometricManager by lazy { LoginService() }
    /**
     * Lets checkLoginState start biometric authentication on its first call only.
     */
    private var isFirstRun = true
    /**
     * The user last offered a passcode or shown the failure popup. onStart skips the setup popup
     * while the logged-in user still matches it.
     */
    private var lastUserId = ""

    private val loginFlow by lazy { PinSetupController() }

    /**
     * Resets the login attempts counter and starts the login flow.
     */
    private fun resetLoginAttemptsAndRetry() {
        loadLoginPreferences()
            .apply { attempts = 0 }
        startLoginFlow()
    }

    /**
     * Increments the login attempts counter and remembers the current user.
     */
    private fun incrementLoginAttempts() {
        loadLoginPreferences()
            .apply { attempts++ }
        lastUserId = DataRegistry.user.userId
        biometricPrompt = null
    }

    /**
     * Returns the cached login preferences, reading them from shared preferences or creating defaults when absent.
     */
    private fun loadLoginPreferences(): LoginPreferences {
        val key = LoginPreferences::class.qualifiedName
        return UserPreferences.initializeAdditionalPreferences<LoginPreferences>()
    }

    override fun onAction() {
        if (isProcessing) return

        LoginSingleton.getInstance().also {
            if (it.isFingerprintMode()) {
                it.revertAuthTokenIfNeeded(
                    LoginController.RevertAuthTokenListener {
                        isProcessing = false
                    },
                )
            }
        }
    }

    override fun onStateChanged(type: ContentScope) {
        val callback =
            BiometricLoginManager.LoginListener { response ->
                if (response.result == true) {
                    biometricManager.apply {
                        loginWithPinAndToken(response.pin)
                        listener = this@BiometricLoginHandler
                    }
                } else {
                    if (response.errorCode == 3 || response.errorCode == 4) {
                        LoginSingleton.getInstance().revertAuthorisation()
                    } else {
                        onBiometricLoginFailed()
                    }
                }
            }
        // Set before authenticate is called, so the flag is already true whenever the callback
        // runs.
        LoginSingleton.getInstance().isLoginCompleted = true
        BiometricLoginManager.instance.authenticate(callback)
    }

    override fun onStart() {
        if (!LoginSingleton.getInstance().hasTouchLogin) return
        if (LoginSingleton.getInstance().isNonStandardLogin()) return
        // don't prompt again for the same user
        if (lastUserId == DataRegistry.user.userId) return
        if (!DataRegistry.user.isLoggedIn) return

        // stop prompting once too many attempts were made
        val autoPromptAllowed: Boolean =
            loadLoginPreferences().attempts <= 2
        if (!autoPromptAllowed) return

        // Without an application context the popup is not shown, biometricPrompt is left
        // unchanged, and only a trace is reported.
        App.applicationContext?.let { context ->
            val biometricDialog =
                LoginOptionsView(context).also { view ->
                    view.delegate = this
                }
            PopupManager.addPopupWithDarkwash(biometricDialog)
            biometricPrompt = biometricDialog
        } ?: ErrorReporter.trace("app context not available for biometric setup login")
    }

    override fun onData(result: ByteArray) {
        LoginSingleton.getInstance().reset()

        AppsFlyerTracker.trackEvent(AppsFlyerEvent.Login)
    }

    override fun onStop() {
        if (isProcessing) return

        clearLoginAttempts()

        // For a non-standard login the auth token is reverted before the flow starts; otherwise
        // the flow starts at once. Either way isProcessing is set right away, not when the flow
        // finishes.
        LoginSingleton.getInstance().also {
            if (it.isNonStandardLogin()) {
                it.revertAuthToken(
                    LoginController.RevertAuthTokenListener {
                        startLoginFlow()
                    },
                )
            } else {
                startLoginFlow()
            }
            isProcessing = true
        }
    }

    fun cancelBiometricAuth() {
        BiometricLoginManager.instance.cancelAuthentication()
    }

    /**
     * Resets the login attempts counter.
     */
    fun clearLoginAttempts() {
        loadLoginPreferences()
            .apply { attempts = 0 }
    }

    /**
     * Starts biometric login when fingerprint mode is set and the session is not valid,
     * otherwise offers the biometric prompt for a valid session.
     */
    fun checkLoginState() {
        // The value is read before the flag is cleared, so only the very first call can reach the
        // biometric branch. Later calls can only offer the popup to a logged-in user.
        val firstRun = isFirstRun
        if (isFirstRun) {
            isFirstRun = false
        }
        if (LoginSingleton.getInstance().isFingerprintMode() &&
            firstRun &&
            !DataRegistry.user.isLoggedIn
        ) {
            onStateChanged(ContentScope.DEFAULT)
        } else if (DataRegistry.user.isLoggedIn) {
            onStart()
        }
    }

    private fun onBiometricLoginFailed() {
        // Remembering the user keeps onStart from offering the setup popup to them again.
        lastUserId = DataRegistry.user.userId

        App.applicationContext?.let { context ->
            PopupManager.addPopupWithDarkwash(
                BiometricLoginView(context),
            )
        } ?: ErrorReporter.trace("app context not available for biometric login failed")
    }

    override fun close() {
    }

    override fun onConfirm() {
        isProcessing = false
        biometricPrompt?.showLoginAlternative()
        biometricPrompt = null
    }

    override fun onDismiss() {
        // Resets the counter so the popup may be offered again, then asks the popup to show
        // biometric setup.
        clearLoginAttempts()
        isProcessing = false
        biometricPrompt?.showBiometricSetup()
        biometricPrompt = null
    }

    override fun onCancel() {
        showBiometricError()
    }

    override fun onError() {
        showBiometricError()
    }

    override fun onPasscodeRequested() {
        incrementLoginAttempts()
    }

    override fun onMembersResponse(result: MembersResponse) {
        val status = result.authenticationStatus
        // authNotAllowed is true only when the not-authenticated status value also equals
        // NOT_ALLOWED_FLAG. Any other status shows nothing.
        if (status != null) {
            if (status == LoginStatus.STATUS_NOT_AUTHENTICATED.value) {
                showBiometricError(authNotAllowed = status == NOT_ALLOWED_FLAG)
            }
        }
    }

    private fun showBiometricError(authNotAllowed: Boolean = false) {
        val dialog =
            App.applicationContext?.let { context ->
                BiometricLoginView(context)
                    .apply {
                        this.authNotAllowed = authNotAllowed
                    }
                    .also { popup ->
                        PopupManager.addPopupWithDarkwash(popup)
                    }
            }
        // dialog is null only when there is no application context.
        if (dialog == null) {
            ErrorReporter.trace("app context not available for biometric login failed")
        }
    }

    override fun onBiometricComplete() {
        resetLoginAttemptsAndRetry()
    }

    private fun startLoginFlow() {
        // The listener is assigned before authenticate so that results from the flow reach this
        // handler.
        loginFlow.listener = this
        loginFlow.authenticate()
    }
}
