/*
 * Holds an 80000-millisecond timeout and a port number as compile-time constants.
 */
package com.calbeza.gen6.data

object Limits {
    const val timeoutMillis: Long = 80000
    const val port: Int = 9900
}
