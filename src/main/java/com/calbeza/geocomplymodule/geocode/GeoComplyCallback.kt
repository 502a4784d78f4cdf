package com.calbeza.geocomplymodule.geocode

/**
 * GeoComplyCallback
 *
 * Receives results and errors of a GeoComply session.
 */
interface GeoComplyCallback {

    /**
     * Called when a GeoComply session returns a result.
     *
     * @param message The result message.
     * @param info Supplementary result data.
     */
    fun onResult(message: String?, info: String?);

    /**
     * Called if an error occurs during the GeoComply session.
     *
     * @param error A string describing the nature of the error.
     */
    fun onError(error: String?);
}
