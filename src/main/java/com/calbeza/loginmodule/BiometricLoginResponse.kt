/*
 * Biometric login reply; result and errorCode default null, strings empty.
 */
package com.calbeza.loginmodule

data class BiometricLoginResponse (
        val result: Boolean? = null,
        val message : String = "",
        val pin : String = "",
        val errorCode : Int? = null
)
