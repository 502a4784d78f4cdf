package com.calbeza.quickdepositmodule

/**
 * A payment service quick deposit can start and stop (GooglePayManager).
 */
interface PaymentProvider {
    fun start()
    fun stop()
}
