/*
 * Carries a passcode setup result: a login token with id and expiry, the authentication method and
 * a status code.
 */
package com.calbeza.loginmodule

import com.calbeza.gen6.data.Marker

@Marker
data class PasscodeSetupResponse(
    val LoginToken: LoginTokenResponse,
    val AuthenticationMethod: String,
    val Status: Int
) {
    @Marker
    data class LoginTokenResponse(
        val Id: String,
        val Expires: String
    )
}
