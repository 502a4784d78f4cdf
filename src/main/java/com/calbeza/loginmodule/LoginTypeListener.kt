/*
 * Optional login event callbacks; every method has an empty default, so implementers override only
 * what they need.
 */
package com.calbeza.loginmodule

interface LoginTypeListener {
    fun onLoginStarted() {
    }

    fun onLoginFinished() {
    }

    fun onLoginTypeChanged(newLoginType: AuthMethod) {
    }

    fun onFingerprintLoginReverted() {
    }
}
