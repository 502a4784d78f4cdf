/*
 * Content-type strings as constants. The companion passes MapLookup a map keyed by each exact
 * string, for example "application/json" to APPLICATION_JSON.
 */
package com.calbeza.gen6.net

import com.calbeza.gen6.util.MapLookup

enum class ContentType(val value: String) {
    TEXT_PLAIN("text/plain"),
    TEXT_JSON("text/json"),
    FORM_ENCODED("application/x-www-form-urlencoded"),
    APPLICATION_JSON("application/json"),
    ;

    companion object : MapLookup<String, ContentType>(
        values().associateBy { it.value }
    )
}
