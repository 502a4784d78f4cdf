package com.calbeza.gen6.data

import com.calbeza.gen6.cookies.CookieRepository
import com.calbeza.gen6.net.TransportMessage
import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup

/**
 * The SessionUdpProcessor manages subscribing to the session topic and distributing the messages to its delegates. The Topic format is 'S_<session id>'
 */
class SessionUdpProcessor (streamDataProcessor: PrivateStreamDataProcessor, pullDataProcessor: PullDataProcessor) :
    PageTopicManager(streamDataProcessor, pullDataProcessor), StreamDataListener {

    init {
        // Taking privateListener makes BAL and MSG messages reach this processor's delegates.
        streamDataProcessor.privateListener = this
    }

    override fun onReconnected() {
        // move to only have one session topic
        val topics = ArrayList<String>()
        val listeners = ArrayList<(String) -> Unit>()

        // Every key containing "S_" is removed and its listeners gathered, so a single session
        // topic remains.
        val iterator = topicListeners.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            if (entry.key.contains("S_")) {
                topics += entry.key
                listeners += entry.value
                iterator.remove()
            }
        }
        // push all the listeners onto the new topic
        topicListeners["S_${CookieRepository.getInstance().getSessionIdCookie() ?: ""}"] = listeners

        // All gathered listeners now sit under the topic for the current session id cookie before
        // everything is resubscribed.
        resubscribe(topicListeners)

        // More than one gathered topic is only logged; the listeners are still merged.
        if (topics.size > 1) {
            InfoReporter.log(LogGroup.GEN6_ENTRY, "Attempted to send multiple session to UDP ${topics.joinToString(",")}")
        }
    }

    override fun reconnect() {
        super.reconnect()

        val topic = "S_${CookieRepository.getInstance().getSessionIdCookie() ?: ""}"
        // Keeps any listeners already on the current session topic and only adds an empty list
        // when none exist.
        if (topicListeners[topic] == null) {
            topicListeners[topic] = ArrayList<(String)->Unit>()
        }
    }

    /**
     * Kept empty so the session topic is not pushed through the normal topic path.
     */
    override fun getSubscribedPushTopics(): ArrayList<String> =
        ArrayList() // session zone's message are specifically handled by PrivateStreamDataProcessor

    override fun onMessage(message: TransportMessage) {
        for (delegate in this.delegates) {
            delegate.onPushMessage(message)
        }
    }

    /**
     * Balance messages go to onRawMessage, whereas MSG messages go to onPushMessage.
     */
    override fun onBalanceMessage(message: TransportMessage) {
        for (delegate in this.delegates) {
            delegate.onRawMessage(message)
        }
    }
}
