package com.calbeza.gen6.net

/**
 * transport starts null. As var properties, it and topic still take part in equals
 * and hashCode.
 */
data class ConnectionDetails(
    val hostName: String,
    val port: Int,
    val transportMethod: Int,
    var topic: String,
    val uid: String,
    var transport: HttpConnection2? = null,
)
