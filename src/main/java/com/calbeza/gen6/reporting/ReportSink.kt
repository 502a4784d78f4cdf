/*
 * Receives each finished JSON error report that ErrorReporter.trace builds.
 */
package com.calbeza.gen6.reporting

interface ReportSink {
    fun send(json: String)
}
