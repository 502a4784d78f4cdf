/*
 * Declares two callbacks, one for showing and one for hiding.
 */
package com.calbeza.quickdepositmodule

interface DepositEvents {
    fun onShow()
    fun onHide()
}
