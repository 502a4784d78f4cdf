/*
 * Message from a transport, holding its type, topic and raw byte payload.
 */
package com.calbeza.gen6.net

class TransportMessage(val messageType: MessageType, val topic: String, val payload: ByteArray)
