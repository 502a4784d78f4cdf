package com.calbeza.mainmodule

/**
 * Stops what the modules started for the activity when it is destroyed: the in-app proxy on
 * localhost:4365 that MainScreen starts, so that a recreated activity can listen on the port again.
 */
object ModuleShutdown {
    fun shutdown() {
        stopServer()
    }
}
