/*
 * Forwards each JS bridge message, encoded as UTF-8 bytes, to the sports config's data handler.
 */
package com.calbeza.mainmodule

import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.ui.JsMessageReceiver

internal class BinaryMessageForwarder : JsMessageReceiver {
    override fun postMessage(message: String) {
        DataRegistry.sportsConfig.onData(message.toByteArray())
    }
}
