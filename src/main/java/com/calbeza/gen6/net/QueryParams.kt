/*
 * Keeps query parameters as a flat list alternating key and value. An optional query string is
 * parsed on construction, and the list is serialised back with URL encoding. put replaces an
 * existing key's value, so keys stay unique in first-insertion order.
 */
package com.calbeza.gen6.net

import com.calbeza.gen6.reporting.ErrorReporter
import java.net.URLDecoder
import java.net.URLEncoder

class QueryParams(urlData: String? = null) {
    val pairs: ArrayList<String> by lazy { ArrayList<String>() }

    init {
        if(!urlData.isNullOrEmpty())
            parseQuery(urlData)
    }

    private fun parseQuery(query: String) {
        val components = query.split("&")
        for(component in components) {
            val keyAndValue = component.split("=")
            // Only exact key=value pieces are accepted; "a=" gives an empty value, while "a",
            // "a=b=c" or the empty piece in "a=1&&b=2" stops parsing, keeping earlier pairs.
            if(keyAndValue.size == 2) {
                val key = URLDecoder.decode(keyAndValue[0], "UTF-8")
                val value = URLDecoder.decode(keyAndValue[1], "UTF-8")
                this.put(key, value)
            } else {
                ErrorReporter.trace("invalid key value pair")
                break
            }
        }
    }

    fun put(key: String, value: String) {
        var added = false
        var index = 0
        for(o in pairs) {
            // Only even indices hold keys, so a value equal to a key name isn't matched; ++index
            // lands on that key's value slot.
            if(index % 2 == 0 && o == key) {
                pairs[++index] = value
                added = true
                break
            }
            index++
        }
        if(!added) {
            pairs.add(key)
            pairs.add(value)
        }
    }

    fun toQueryString(): String {
        var result = ""
        var index = 0
        for(o in pairs) {
            // Keys are followed by "=" and values by "&", so [a, 1, b, 2] yields "a=1&b=2&" before
            // the trailing "&" is removed.
            result += URLEncoder.encode(o, "UTF-8") + (if(index % 2 == 0) "=" else "&")
            index++
        }
        return result.removeSuffix("&")
    }
}
