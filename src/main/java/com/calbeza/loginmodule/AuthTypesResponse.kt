/*
 * Gson decodes the server's list of authentication method names into this class, and equals and
 * hashCode compare the array contents instead of the array reference.
 */
package com.calbeza.loginmodule

import com.calbeza.gen6.data.Marker

@Marker
internal data class AuthTypesResponse(
    val AuthenticationMethods: Array<String>
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AuthTypesResponse

        if (!AuthenticationMethods.contentEquals(other.AuthenticationMethods)) return false

        return true
    }

    override fun hashCode(): Int {
        return AuthenticationMethods.contentHashCode()
    }
}
