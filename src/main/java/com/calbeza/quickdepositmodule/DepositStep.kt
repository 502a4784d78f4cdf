/*
 * Lists the steps of the deposit flow; only DEPOSIT is defined.
 */
package com.calbeza.quickdepositmodule

enum class DepositStep{
    DEPOSIT
}
