/*
 * Callbacks for incoming transport messages and attribute info; the push and info handlers default
 * to doing nothing.
 */
package com.calbeza.gen6.data

import com.calbeza.gen6.net.TransportMessage

interface DataDelegate  {
    fun onRawMessage(message: TransportMessage)
    fun onPushMessage(message: TransportMessage) { }
    fun onInfo(info: AttributeSet) { }
}
