package com.calbeza.gen6.reporting

/**
 * Items and level are discarded, so calls here produce no output.
 */
fun log(vararg items: Any, traceLevel: TraceLevel = TraceLevel.STANDARD) {
    // Trace output is not emitted
}
