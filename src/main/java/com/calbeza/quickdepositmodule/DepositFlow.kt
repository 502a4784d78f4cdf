package com.calbeza.quickdepositmodule

/**
 * The steps QuickDepositSection takes when a deposit ends; the deposit outcomes sent by
 * QuickDepositPresenter and GooglePayDepositProcessor lead to them.
 */
interface DepositFlow : DepositCallback {
    fun finishDeposit()
    fun show3DSChallenge()
    fun onDepositCancelled()
    override fun onDepositFailed()
    fun showDepositFailure()

    override fun onDepositCompleted() = finishDeposit()
    override fun onSecureRetryRequired() = show3DSChallenge()
    override fun onFailure() = onDepositFailed()
    override fun onComplete() = finishDeposit()
}
