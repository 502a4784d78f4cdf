/*
 * Declares location lifecycle callbacks whose methods all have default bodies, so implementers
 * override only the ones they need.
 */
package com.calbeza.geolocationmodule

import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup

interface LocationCallbacks {

    fun onStarted() {}

    fun onStopped(){}

    fun onResumed() {}

    /**
     * Of the defaults, only this and the precise-services one do anything: each logs to the
     * geolocation entry group.
     */
    fun onServicesDisabled() {
        InfoReporter.log(LogGroup.GEOLOCATION_ENTRY, "GeoLocation services disabled")
    }

    fun onTimeout() {}

    fun onStateChanged(state: String) {}

    fun onCancelled() {}

    fun onPreciseServicesDisabled() {
        InfoReporter.log(LogGroup.GEOLOCATION_ENTRY, "Precise location services disabled")
    }
}
