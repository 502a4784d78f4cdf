package com.calbeza.gen6.net

/**
 * transportMethod starts null. As var properties, it and defaultTopic still take part in equals
 * and hashCode.
 */
data class ConnectionDetails(
    val host: String,
    val port: Int,
    val transportMethodId: Int,
    var defaultTopic: String,
    val uid: String,
    var transportMethod: HttpConnection2? = null,
)
