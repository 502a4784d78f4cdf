/*
 * Three connection states, each with a fixed integer value from 0 to 2.
 */
package com.calbeza.gen6.net

enum class ConnectionState(val value: Int) {
    DISCONNECTED(0),
    PENDING(1),
    CONNECTED(2)
}
