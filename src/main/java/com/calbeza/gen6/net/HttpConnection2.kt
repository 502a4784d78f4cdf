package com.calbeza.gen6.net

/**
 * Connection contract whose session details can be read, replaced or set to null.
 */
interface HttpConnection2 {
    fun isOpen(): Boolean
    fun connect()
    fun getSession(): ConnectionDetails?
    fun setHeader(name: String, value: String)
    fun setSession(session: ConnectionDetails?)
    fun sendText(message: String)
    fun sendMessage(message: String)
    fun disconnect()
    fun setListener(listener: SocketListener)
    fun getUrl(): String
}
