/*
 * Callbacks through which a connection reports failure, incoming messages, connecting and
 * disconnecting.
 */
package com.calbeza.gen6.net

interface ConnectionDelegate {
    fun onConnectionFailed()
    fun onMessage(message: TransportMessage)
    fun onConnected()
    fun onDisconnected()
}
