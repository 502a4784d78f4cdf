package com.calbeza.gen6.data

/**
 * A queued message and the topic it is sent to.
 *
 * @property topic The topic of the message
 * @property message The message to send
 */
data class SendQueue(val topic: String, val message: String)
