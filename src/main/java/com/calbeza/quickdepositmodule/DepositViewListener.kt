/*
 * Lets a deposit view report that it is ready and that it has been hidden.
 */
package com.calbeza.quickdepositmodule

interface DepositViewListener {
    fun onDepositReady()
    fun onDepositHidden()
}
