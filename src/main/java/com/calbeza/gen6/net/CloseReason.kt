/*
 * Lists the reasons a connection can be closed, each with a fixed integer code.
 */
package com.calbeza.gen6.net

enum class CloseReason(val code : Int) {
    NONE(0),
    SEND_CLOSE(1)
}
