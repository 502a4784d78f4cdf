/*
 * Holds a mutable request description whose defaults form a plain-text GET with no body, query,
 * timeout or headers.
 */
package com.calbeza.gen6.net

class HttpRequest(
    var method: HttpMethod = HttpMethod.GET,
    var contentType: ContentType = ContentType.TEXT_PLAIN,
    var data: String? = null,
    var urlVariables: QueryParams? = null,
    var timeout: Int? = null,
    var headers: Map<String, String>? = null,
    var ignoreHttpErrors: Boolean = false
)
