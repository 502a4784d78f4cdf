package com.calbeza.pushmessagemodule

/**
 * Callback hand off response
 */
interface MessageCallback {
    /**
     * Called once per decoded record, in payload order.
     */
    fun deliver(message: PushMessage)
}
