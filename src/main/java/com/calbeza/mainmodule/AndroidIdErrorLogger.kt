package com.calbeza.mainmodule

import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.reporting.ErrorReporter

/**
 * Takes no input; the detail text is whatever validator.getTopicKeys() returns when the report is
 * made.
 */
internal object AndroidIdErrorLogger : () -> Unit {
    override fun invoke() {
        ErrorReporter.trace("Failed to get ANDROID_ID for user", DataRegistry.dispatcher.getTopicKeys())
    }
}
