/*
 * Carries one change for a topic: its type, new and old attribute sets, target stem and key.
 * Equality, hash and text use only the topic.
 */
package com.calbeza.gen6.data

data class DataMessage constructor(var topic: String) {

    var type: DataMessageType? = null
    var data: AttributeSet? = null
    var stem: Stem? = null
    var key: HashedValue? = null
    var oldData: AttributeSet? = null

    override fun toString(): String {
        return "DataMessage(topic=$topic)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DataMessage) return false

        if (topic != other.topic) return false

        return true
    }

    override fun hashCode() = topic.hashCode()
}
