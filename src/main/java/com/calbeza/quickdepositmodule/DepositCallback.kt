package com.calbeza.quickdepositmodule

/**
 * File-private, so only code in this file can implement or call it.
 */
private interface DepositCallback {
    fun onSuccess()
    fun onFailure()
    fun onCancel()
    fun onComplete()
}
