/*
 * Named states of a quick deposit: ready, completed, cancelled or awaiting a challenge.
 */
package com.calbeza.quickdepositmodule

enum class QuickDepositState {
    READY,
    DEPOSIT_COMPLETE,
    CANCELLED,
    CHALLENGE
}
