/*
 * Collects error blobs and posts them in one JSON request about ten seconds after the first blob
 * of a batch. Sends and the timed flush lock the same object, so a blob is never appended while
 * pending is being posted and cleared.
 */
package com.calbeza.gen6.util

import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.net.ContentType
import com.calbeza.gen6.net.HTTPLoader
import com.calbeza.gen6.net.HttpMethod
import com.calbeza.gen6.net.HttpRequest
import com.calbeza.gen6.reporting.ReportSink
import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.schedule

class ErrorBatcher : ReportSink {
    private val delayMs = 10_000L
    private var pending = ""
    private var flushTask: TimerTask? = null
    /**
     * A single timer thread runs every flush task.
     */
    private val timer = Timer()
    private val client = HTTPLoader()

    // trace sends from concurrent coroutines; unsynchronised, two blobs arriving together lost one.
    @Synchronized
    override fun send(blob: String) {
        // Blobs are joined by commas into a JSON array, e.g. sending {a} then {b} posts
        // {"errors":[{a},{b}]}.
        if (pending.isNotEmpty()) pending += ","
        pending += blob
        if (flushTask == null) {
            flushTask = timer.schedule(delayMs) { synchronized(this@ErrorBatcher) {
                // This is cleared before posting, so a send arriving during the flush schedules a
                // new task.
                flushTask = null
                val req = HttpRequest().apply {
                    contentType = ContentType.TEXT_JSON
                    method = HttpMethod.POST
                    data = "{\"errors\":[$pending]}"
                    ignoreHttpErrors = true
                }
                client.load("${DataRegistry.config.domain.toHostWithScheme()}/api/1/clienterrors/android", req)
                pending = ""
            } }
        }
    }
}
