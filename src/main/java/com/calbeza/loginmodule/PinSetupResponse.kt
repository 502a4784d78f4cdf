/*
 * Carries a PIN setup result. Unlike the passcode variant, every field except LoginToken defaults
 * to empty or zero.
 */
package com.calbeza.loginmodule

import com.calbeza.gen6.data.Marker

@Marker
data class PinSetupResponse(
    val LoginToken: LoginTokenValues,
    val AuthenticationMethod: String = "",
    val Status: Int = 0) {
    @Marker
    data class LoginTokenValues(
        val Id: String = "",
        val Expires: String = ""
    )
}
