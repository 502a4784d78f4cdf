/*
 * Enumerates login failure kinds, each paired with a fixed integer code.
 */
package com.calbeza.loginmodule

enum class LoginErrorCode(val code: Int) {
    AUTHENTICATION_NOT_ALLOWED(0),
    EXCEEDED_ATTEMPTS(1),
    INVALID_CREDENTIALS(2),
    INTERNAL(999)
}
