/*
 * Declares a deposit callback and a check of whether depositing is allowed.
 */
package com.calbeza.quickdepositmodule

interface DepositActions {
    fun onDeposit()
    fun canDeposit(): Boolean
}
