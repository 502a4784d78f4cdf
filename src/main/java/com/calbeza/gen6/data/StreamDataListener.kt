package com.calbeza.gen6.data

import com.calbeza.gen6.net.TransportMessage

/**
 * Receives the private topic messages that PrivateStreamDataProcessor routes by topic suffix.
 */
interface StreamDataListener {
    /**
     * Any message for the account specific MSG subject.
     */
    fun onMessage(message: TransportMessage)
    /**
     * Any message for the account specific BAL (balance) subject.
     */
    fun onBalanceMessage(message: TransportMessage)
}
