package com.calbeza.quickdepositmodule

/**
 * Receives the outcome of a quick deposit from QuickDepositPresenter.
 */
interface DepositCallback {
    fun onDepositFailed()
    fun onDepositCompleted()
    fun onSecureRetryRequired()
}
