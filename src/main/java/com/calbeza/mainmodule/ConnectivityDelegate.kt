/*
 * Callbacks that NetworkConnectivityMonitor delivers to its listeners when networks appear or are
 * lost.
 */
package com.calbeza.mainmodule

interface ConnectivityDelegate {
    fun onNetworkAvailable()
    fun onNetworkLost()
}
