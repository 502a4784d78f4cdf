/*
 * Receives the result of a login: either success, or failure with an error code.
 */
package com.calbeza.loginmodule

interface LoginListener2 {
    fun onLoginSuccess()
    fun onLoginError(loginErrorCode: LoginErrorCode)
}
