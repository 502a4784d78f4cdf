/*
 * Callback told the full balance fields after each successfully parsed payload.
 */
package com.calbeza.gen6.util

interface BalanceDelegate {
    fun onBalanceChanged(data: BalanceData)
}
