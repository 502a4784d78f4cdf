/*
 * Holds UTF-8 byte arrays of the command words the balance service assembles into push messages,
 * encoded once at first use.
 */
package com.calbeza.gen6.util

object BalanceCommands {
    val sptbkCommand: ByteArray
    val balanceCommand: ByteArray
    val refreshCommand: ByteArray
    private const val lineBreak = "rn"

    init {
        val charset = Charsets.UTF_8

        sptbkCommand = "SPTBK".toByteArray(charset)
        balanceCommand = "getBalance".toByteArray(charset)
        refreshCommand = "refresh".toByteArray(charset)
    }
}
