/*
 * Routes stream messages for the private connections: a message whose topic ends in _BAL or _MSG
 * goes to privateListener, and any other message falls through to the base StreamDataProcessor
 * handling. Both private cases launch on the main dispatcher and wrap the listener call in
 * DataRegistry.validator.invokeLater.
 */
package com.calbeza.gen6.data

import com.calbeza.gen6.net.ConnectionDetails
import com.calbeza.gen6.net.TransportMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PrivateStreamDataProcessor : StreamDataProcessor() {

    override val parser by lazy { TopicMessageParser("PrivateStreamDataProcessor") }

    var privateListener: StreamDataListener? = null

    override val connectionDetails: ArrayList<ConnectionDetails>
        get() = DataRegistry.config.privateConnectionDetails

    override fun onMessage(message: TransportMessage) {
        // if we match the defined private topics the handle seperately
        val pos = message.topic.lastIndexOf("_")
        if (pos != -1) {
            val private = message.topic.substring(pos + 1)

            when (private) {
                "BAL" -> CoroutineScope(Dispatchers.Main).launch {
                    DataRegistry.validator.invokeLater {
                        // privateListener is read only when the block runs, so a listener set or
                        // cleared in between is the one that counts, and null drops the message.
                        privateListener?.onBalanceMessage(message)
                    }
                }
                "MSG" -> CoroutineScope(Dispatchers.Main).launch {
                    DataRegistry.validator.invokeLater {
                        privateListener?.onMessage(message)
                    }
                }
                else -> super.onMessage(message)
            }
        } else {
            super.onMessage(message)
        }
    }
}
