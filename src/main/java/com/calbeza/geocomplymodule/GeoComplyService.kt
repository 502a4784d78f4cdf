/*
 * Process-wide entry point that forwards start and stop to the GeoComplySession singleton.
 */
package com.calbeza.geocomplymodule

class GeoComplyService {

    fun start() {
        GeoComplySession.getInstance().start()
    }

    fun stop() {
        GeoComplySession.getInstance().stop()
    }

    companion object {
        private val instance = GeoComplyService()

        fun getInstance(): GeoComplyService = instance
    }
}
