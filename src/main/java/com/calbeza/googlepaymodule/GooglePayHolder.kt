/*
 * Creates one GooglePayManager lazily on the first read of manager and returns that same object on
 * every later read.
 */
package com.calbeza.googlepaymodule

object GooglePayHolder {

    private val managerInstance: GooglePayManager by lazy { GooglePayManager() }

    val manager: GooglePayManager
        get() = managerInstance
}
