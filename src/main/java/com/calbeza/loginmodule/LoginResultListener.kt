/*
 * Receives a login outcome: onVerified on success, onResult with an error code otherwise.
 */
package com.calbeza.loginmodule

interface LoginResultListener {
    fun onVerified()
    fun onResult(errorCode: LoginErrorCode)
}
