package com.calbeza.pushmessagemodule

/**
 * PushMessageModule implements this and connects using channel 2.
 */
interface AccountCallback {
    /**
     * Called by EscalationHandler once the message is acknowledged by the user,
     * to pass its id on to PushMessageManager and the Updater
     */
    fun onAccountId(accountId: Int)
}
