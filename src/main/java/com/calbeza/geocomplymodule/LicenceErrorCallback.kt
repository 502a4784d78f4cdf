/*
 * Handles the response body of the log request sent by onResult. A null request name logs an
 * unknown error. A description listed in allowedCodes pauses LicenceManager and logs at info
 * level. Any other description is traced as an error.
 */
package com.calbeza.geocomplymodule

import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup
import com.calbeza.geocomplymodule.licence.LicenceManager

class LicenceErrorCallback(val triedRequestName: String?,val parent: GeoComplyManager,val internalError: GeoComplyManager.GeoComplyGcClientError?,val errorToParse: String?):
    (ByteArray) -> Unit{

        override fun invoke(bytes: ByteArray) {
            val triedRequestName = triedRequestName
            // Holds the name of the shared error object, which onResult sets to the request name
            // after this callback is built.
            val internalError = internalError?.name
            val errorToParse = errorToParse
            if (triedRequestName != null) {
                // For example "607" pauses licensing, while "605" or a null description falls to
                // the trace branch.
                if (parent.allowedCodes[errorToParse] == true) {
                    LicenceManager.getInstance().onPause()
                    InfoReporter.log(
                        LogGroup.GEO_COMPLY_ENTRY,
                        "GeoComply responded with a licence error - ${bytes.toString(Charsets.UTF_8)}, error desc: $internalError"
                    )
                } else {
                    ErrorReporter.trace(
                        "GeoComply responded with ${
                            bytes.toString(Charsets.UTF_8)
                        }, error desc: $internalError"
                    )
                }
            } else InfoReporter.log(
                LogGroup.GEO_COMPLY_ENTRY,
                "GeoComply responded with an unknown error"
            )
        }

}
