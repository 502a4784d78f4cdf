/*
 * Holds a biometric setup reply; every field is nullable and defaults to null.
 */
package com.calbeza.loginmodule

data class BiometricSetupResponse(
    val result: Boolean? = null,
    val message: String? = null,
    val pin: String? = null
)
