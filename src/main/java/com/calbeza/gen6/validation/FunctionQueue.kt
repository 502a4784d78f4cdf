/*
 * Holds functions to run later in batches. runAll snapshots and empties the queue first, so
 * functions enqueued while it runs wait for the next call; each failure is reported and the rest
 * still run.
 */
package com.calbeza.gen6.validation

import com.calbeza.gen6.reporting.ErrorReporter

class FunctionQueue {
    private val queue = mutableListOf<() -> Unit>()
    fun enqueue(func: () -> Unit) { queue.add(func) }
    fun size(): Int { return queue.size }
    fun runAll() {
        val size = size()
        val copy = queue.toTypedArray()
        queue.clear()
        repeat(size) { index ->
            try { copy[index].invoke() }
            catch (err: Exception) {
                ErrorReporter.trace("error processing function queue", err.message.toString(), err.stackTrace)
            }
        }
    }
}
