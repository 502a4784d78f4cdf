package com.calbeza.gen6.data

import com.calbeza.gen6.net.TransportMessage

/**
 * Callbacks that receive a title, reconnection notices, transport responses and attribute sets.
 */
interface DataListener {
    fun setTitle(title: String)
    fun onReconnected()
    fun setResponse(response: TransportMessage)
    fun setAttributes(attributes: AttributeSet)
}
