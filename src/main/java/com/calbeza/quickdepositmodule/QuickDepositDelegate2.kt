/*
 * Callback contract through which the 3DS2 challenge popup reports deposit results.
 */
package com.calbeza.quickdepositmodule

interface QuickDepositDelegate2 {
    fun onDepositSuccess()

    fun onDepositError()
}
