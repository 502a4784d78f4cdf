package com.calbeza.mainmodule

/**
 * Tracks topics subscribed through [PublicSubscribeBridge] and decides which pushed data is forwarded.
 */
interface SubscriptionDelegate {
    /**
     * Records a topic subscribed through the public subscription bridge.
     *
     * @param topic subscribed feed topic.
     */
    fun onTopicSubscribed(topic: String)

    /**
     * Determines whether pushed data can be forwarded back to the JavaScript callback.
     *
     * @param topic pushed feed topic.
     * @return true when data for the topic may be forwarded.
     */
    fun isTopicAllowed(topic: String): Boolean
}
