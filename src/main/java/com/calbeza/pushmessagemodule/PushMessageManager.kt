/*
 * Sits between PushMessageReceiver and the delegate. start makes this the receiver's callback,
 * sends the receiver's command and clears the seen ids. Only A messages with impactId "4" and a
 * non-null id not seen since the last start reach the delegate. connect passes the account,
 * channel and session token to PushMessageUpdater.
 */
package com.calbeza.pushmessagemodule

/**
 * Sets up connections to receiver and updater
 */
class PushMessageManager(var delegate: MessageDelegate): MessageCallback {

    private val connector = PushMessageUpdater()
    val receiver = PushMessageReceiver()

    private var seenIds = mutableListOf<String>()

    private var counter: Int = 0

    /**
     * Evaluate the PushMessage and deliver to delegate using MessageCallback
     */
    override fun deliver(message: PushMessage) {
        when(message.action) {
            MessageAction.A -> {
                counter++
                if (message.impactId == "4") {
                    val id = message.messageId ?: return

                    // A repeated id, such as "12" arriving twice, reaches the delegate only once
                    // until start runs again.
                    if (seenIds.contains(id)) {
                        return
                    }
                    seenIds.add(id)

                    delegate.deliver(message)
                }

            }
            MessageAction.D -> {
                counter--
            }
            else -> {}
        }
    }

    fun start() {
        receiver.callback = this
        receiver.sendCommand()
        seenIds = mutableListOf()
    }

    fun connect(accountId: Int, channel: Int, sessionToken: String) {
        connector.updateMessage(
            accountId, channel, sessionToken
        )
    }


}
