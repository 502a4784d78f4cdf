package com.calbeza.gen6.util

/**
 * The last parsed balance, as amounts formatted to two decimals. BalanceService implements it and
 * passes itself to each BalanceDelegate.
 */
interface BalanceData {
    val balance: String?
    val available: String?
    val pending: String?
    val bonus: String?
    val exposure: String?
    val credit: String?
    val withdrawable: String?
    val openBets: String?
    val settled: String?
    val extra: String?

    /**
     * The whole '$'-separated payload last received, complete or not.
     */
    val rawBalance: String

    /**
     * Asks for a fresh balance; the result reaches the delegates when it arrives.
     */
    fun refresh()
}
