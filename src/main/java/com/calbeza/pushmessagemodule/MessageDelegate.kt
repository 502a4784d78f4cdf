/*
 * Receives messages that PushMessageManager passes on after filtering them.
 */
package com.calbeza.pushmessagemodule

interface MessageDelegate {
    fun deliver(message: PushMessage)
}
