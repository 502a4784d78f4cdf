/*
 * Maps each authentication method to a string code; fromCode returns null when no code matches.
 */
package com.calbeza.loginmodule

enum class AuthMethod(val code: String) {
    Standard("0"),
    Passcode("1"),
    Biometric("2"),
    KML("3"),
    KMLRememberUser("4"),
    AndroidFingerprint("5");

    companion object {
        fun fromCode(value: String): AuthMethod? {
            return entries.find { it.code == value }
        }
    }
}
