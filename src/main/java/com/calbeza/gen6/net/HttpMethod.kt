/*
 * Enumerates HTTP verbs, with a companion built from each verb's string value mapped to its
 * constant.
 */
package com.calbeza.gen6.net

import com.calbeza.gen6.util.MapLookup

enum class HttpMethod(val value: String) {
    GET("GET"),
    POST("POST");

    companion object : MapLookup<String, HttpMethod>(HttpMethod.values().associateBy { it.value })
}
