/*
 * Reports a failed affiliate registration through ErrorReporter.trace, with the received error
 * string as the detail.
 */
package com.calbeza.mainmodule

import com.calbeza.gen6.reporting.ErrorReporter

internal object AffiliateErrorLogger : (String) -> Unit {
    override fun invoke(error: String) {
        ErrorReporter.trace("Affiliate registration failed, Members DefaultAff.aspx threw", error)
    }
}
