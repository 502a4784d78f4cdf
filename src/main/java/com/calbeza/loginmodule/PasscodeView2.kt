/*
 * Display contract for a passcode screen: loading, entry, messages, errors and keyboard hiding.
 */
package com.calbeza.loginmodule

internal interface PasscodeView2 {
    fun showLoading()
    fun showPasscodeEntry()
    fun showMessage(s: String)
    fun showError()
    fun hideKeyboard()
}
