/*
 * Severity passed to log: ErrorReporter uses ERROR, InfoReporter uses WARNING.
 */
package com.calbeza.gen6.reporting

enum class TraceLevel {
    ERROR,
    WARNING,
    STANDARD
}
