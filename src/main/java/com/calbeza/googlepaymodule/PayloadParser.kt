/*
 * Parses the payload string into a JSON object at construction and copies every top-level entry
 * whose key contains the dollar sign into a map; malformed JSON leaves an empty object and no
 * entries.
 */
package com.calbeza.googlepaymodule

import org.json.JSONException
import org.json.JSONObject

class PayloadParser(
    private var payload: String = ""
) {

    private val keyPrefix = "$"
    var json: JSONObject = JSONObject()
        private set
    private var values: MutableMap<String, Any> = mutableMapOf()

    init {
        values = HashMap(20)
        // Parsing must come first, because collectPrefixedKeys reads the json property it sets.
        parsePayload()
        try {
            collectPrefixedKeys()
        } catch (ex: JSONException) {
        }
    }

    private fun collectPrefixedKeys() {
        val iter = json?.keys()
        while (iter?.hasNext() == true) {
            val key = iter.next()
            if (key.contains(keyPrefix)) {
                values[key] = json.get(key)
            }
        }
    }

    private fun parsePayload() {
        json = try {
            JSONObject(payload)
        } catch (ex: JSONException) {
            JSONObject()
        }
    }
}
