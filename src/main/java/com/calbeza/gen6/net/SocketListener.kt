/*
 * Callbacks for a socket's open, message, close and failure events.
 */
package com.calbeza.gen6.net

interface SocketListener {
    fun onOpen()
    fun onMessage(transportMessage: TransportMessage)
    fun onClose()
    fun onFailure()
}
