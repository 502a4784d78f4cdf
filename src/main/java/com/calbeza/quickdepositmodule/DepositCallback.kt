package com.calbeza.quickdepositmodule

/**
 * Receives the outcome of a quick deposit from QuickDepositPresenter.
 * The second group is what the 3-D Secure page handler (ThreeDS2ChallengeView.MembersMessageHandler)
 * and GooglePayDepositProcessor report. Each receiver overrides the outcomes it is sent.
 */
interface DepositCallback {
    fun onDepositFailed() {}
    fun onDepositCompleted() {}
    fun onSecureRetryRequired() {}

    fun onSuccess() {}
    fun onFailure() {}
    fun onCancel() {}
    fun onComplete() {}
}
