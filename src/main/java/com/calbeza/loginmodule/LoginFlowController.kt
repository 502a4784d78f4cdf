/*
 * Reacts to login lifecycle callbacks by showing passcode popups. A PasscodeLoginView is created
 * once at construction, and only if the application context is available. The pin rules repository
 * is created lazily. onStop shows the passcode screen at once, or after reverting the auth token
 * for non-standard logins. That registers this object as a delegate and starts pin validation.
 * onSuccess or onFailure then shows a setup or failure popup and unregisters.
 */
package com.calbeza.loginmodule

import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.ui.PopupManager
import com.calbeza.sportsbook.App

class LoginFlowController: LoginCallback2, PinValidationListener {
    private val passcodeManager by lazy { PinRulesRepository() }
    /**
     * This stays null if the context was missing at construction; close and onStateChanged then do
     * nothing.
     */
    private var loginView: PasscodeLoginView? = null

    init {
        val context = App.applicationContext
        if (context != null) {
            loginView = PasscodeLoginView(context)
        } else {
            ErrorReporter.trace("app context not available for login")
        }
    }

    override fun onAction() {
        LoginSingleton.getInstance().revertAuthToken()
    }

    override fun onStart() { }

    override fun onStop() {
        if (LoginSingleton.getInstance().isNonStandardLogin()) {
            // For a non-standard login, the passcode screen waits until the token revert reports
            // back through its listener.
            LoginSingleton.getInstance().revertAuthToken(LoginController.RevertAuthTokenListener() {
                showPasscodeScreen()
            })
        } else {
            showPasscodeScreen()
        }
    }

    private fun showPasscodeScreen() {
        // Registering before validatePin ensures the result reaches onSuccess or onFailure.
        passcodeManager.addDelegate(this)
        passcodeManager.validatePin()
    }

    override fun onSuccess() {
        val context = App.applicationContext
        if (context != null) {
            PopupManager.addPopupWithDarkwash(PasscodeSetupView(context))
            // The delegate is removed only when the popup was actually shown; without a context it
            // stays registered.
            passcodeManager.removeDelegate(this)
        } else {
            ErrorReporter.trace("app context not available for passcode setup")
        }
    }

    override fun onFailure() {
        val context = App.applicationContext
        if (context != null) {
            PopupManager.addPopupWithDarkwash(SetupFailedView(context))
            passcodeManager.removeDelegate(this)
        } else {
            ErrorReporter.trace("app context not available for passcode setup failed")
        }
    }

    override fun close() {
        loginView?.animateOut()
    }

    override fun onStateChanged(type: ContentScope) {
        loginView?.let {
            PopupManager.addPopupWithDarkwash(it, 0f)
        }
    }
}
