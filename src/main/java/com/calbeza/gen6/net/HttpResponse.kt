/*
 * Holds a response's URL, status and compression flag; each header's values are joined with "; ",
 * so [a, b] becomes "a; b".
 */
package com.calbeza.gen6.net

import java.net.URI

class HttpResponse(
    val url: URI,
    val code: Int,
    responseHeaders: Map<String, List<String>>,
    val isCompressed: Boolean = false
) {
    val headers: MutableMap<String, String> = mutableMapOf()

    init {
        responseHeaders.forEach { (name, value) ->
            headers[name] = value.joinToString("; ")
        }
    }
}
