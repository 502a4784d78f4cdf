package com.calbeza.gen6.net

/**
 * Push transport contract. ConnectionManager sets listener and session, then calls connect();
 * publish, subscribe and unsubscribe are sent only while the transport is open.
 */
interface HttpConnection2 {
    var listener: SocketListener?
    var session: ConnectionDetails?
    val url: String
    fun isOpen(): Boolean
    fun connect()
    fun disconnect()
    fun publish(topic: String, message: String)
    fun subscribe(topics: String)
    fun unsubscribe(topics: String)
}
