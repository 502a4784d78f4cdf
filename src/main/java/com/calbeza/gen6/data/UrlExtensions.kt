package com.calbeza.gen6.data

import java.net.URL

fun URL.toHostWithScheme(): String {
    return buildString {
        append(protocol ?: "")
        append("://")
        append(host ?: "")
        if (port > 0) {
            append(":")
            append(port)
        }
    }
}
