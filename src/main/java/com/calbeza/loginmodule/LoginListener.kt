/*
 * Callback for the passcode and biometric choices made in the login options popup.
 */
package com.calbeza.loginmodule

interface LoginListener {
    fun onPasscodeRequested()
    fun onBiometricComplete()
}
