/*
 * Callbacks for deposit taps, closing and amount changes, passed on to the deposit button.
 */
package com.calbeza.quickdepositmodule

interface QuickDepositListener {
    fun onDepositClicked()
    fun onClosed()
    fun onAmountChanged()
}
