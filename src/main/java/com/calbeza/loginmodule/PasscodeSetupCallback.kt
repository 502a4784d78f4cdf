/*
 * Declares the failure and success callbacks for passcode setup results.
 */
package com.calbeza.loginmodule

interface PasscodeSetupCallback {
    fun showSetupFailed()
    fun showSetupSucceeded()
}
