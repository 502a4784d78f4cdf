/*
 * Indexes stems by a key read from their data, defaulting to the topic key, and keeps each stem's
 * registered flag in step.
 */
package com.calbeza.gen6.data

class StemRegistry {

    private val stems = LinkedHashMap<String, Stem>()

    fun register(stem: Stem, key: HashedValue? = null) {
        val data = stem.data
        // A stem whose key is missing or empty is not stored and stays unregistered.
        val stemKey = data.getString(key ?: HashedValue.topicKey()) ?: ""
        if (stemKey.isNotEmpty()) {
            stems[stemKey] = stem
            stem.registered = true
        }
    }

    fun getStem(topic: String): Stem? {
        return stems[topic]
    }

    fun removeStem(topic: String) {
        stems[topic]?.let { stem ->
            stem.registered = false
            stems.remove(topic)
        }
    }
}
