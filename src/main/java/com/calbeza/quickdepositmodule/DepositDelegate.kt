/*
 * Declares one callback that receives the deposit amount as raw text.
 */
package com.calbeza.quickdepositmodule

interface DepositDelegate {
    fun onAmountChanged(amount: String)
}
