package com.calbeza.applicationpreferences

/**
 * Told when balance display is switched on or off for the user (BalancePreferences).
 */
interface StatusListener {
    fun onStatusChanged(enabled: Boolean)
}
