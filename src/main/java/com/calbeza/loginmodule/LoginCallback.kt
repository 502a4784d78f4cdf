/*
 * Callback contract for a login flow's outcomes: raw data, a members response, cancellation or an
 * error.
 */
package com.calbeza.loginmodule

interface LoginCallback {
    fun onData(data: ByteArray)
    fun onMembersResponse(membersResponse: MembersResponse)
    fun onCancel()
    fun onError()
}
