/*
 * Sends a passcode through a LoginService and maps its callbacks onto LoginResultListener. Any
 * onData counts as verified, whatever its bytes, while onCancel and onError both report INTERNAL.
 * With no listener set, results are dropped.
 */
package com.calbeza.loginmodule

internal class PasscodePresenter : LoginCallback {
    var listener: LoginResultListener? = null
    override fun onMembersResponse(result: MembersResponse) {}

    /**
     * Built on the first submitPasscode, with this presenter registered as the service's callback.
     */
    private val passcodeVerifier by lazy {
        LoginService().apply {
            listener = this@PasscodePresenter
        }
    }

    fun submitPasscode(passcode: String) {
        passcodeVerifier.loginWithPinOnly(passcode)
    }

    override fun onCancel() {
        listener?.onResult(LoginErrorCode.INTERNAL)
    }
    override fun onError() {
        listener?.onResult(LoginErrorCode.INTERNAL)
    }
    override fun onData(result: ByteArray){
        listener?.onVerified()
    }
}
