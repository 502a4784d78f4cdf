/*
 * Callback through which the unsubscribe handler has its owner drop one topic.
 */
package com.calbeza.mainmodule

interface TopicUnsubscribeDelegate {
	fun unsubscribeTopic(topic: String)
}
