package com.calbeza.geocomplymodule

/**
 * Facade whose start and stop only forward to the shared session.
 */
class GeoComplyService {

    fun start() {
        GeoComplySession.instance.start()
    }

    fun stop() {
        GeoComplySession.instance.stop()
    }

    companion object {
        val instance = GeoComplyService()

        val shared: GeoComplyService
            get() = instance
    }
}
