package com.calbeza.mainmodule

import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.reporting.ErrorReporter

/**
 * Takes no input; the detail text is whatever validator.describe() returns when the report is
 * made.
 */
internal object AndroidIdErrorLogger : () -> Unit {
    override fun invoke() {
        ErrorReporter.report("Failed to get ANDROID_ID for user", DataRegistry.validator.describe())
    }
}
