/*
 * Reports a failed log request through ErrorReporter, adding the tried request name and the error
 * name when a request name exists.
 */
package com.calbeza.geocomplymodule

import com.calbeza.gen6.reporting.ErrorReporter
import geolocation.GeoComplyEndpoint

class LogErrorCallback(val triedRequestName: String?, val parent: GeoComplyManager,val internalError: GeoComplyManager.GeoComplyGcClientError?): (String) -> Unit{

        override fun invoke(it: String) {
            val triedRequestName = triedRequestName
            val internalError = internalError?.name
            if (triedRequestName != null) ErrorReporter.trace(
                "Failed to update ${
                    GeoComplyEndpoint.getEndpointName()
                }/log with ${triedRequestName}, error desc: ${internalError}"
            )
            else ErrorReporter.trace("Failed to update ${GeoComplyEndpoint.getEndpointName()}/log")
        }

}
