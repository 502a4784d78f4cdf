/*
 * Collects action counts and JSON blobs in memory and sends them to the server in batches.
 * increment and logJson each update their map on an IO coroutine while holding a lock on the
 * companion object. The first update after a flush schedules one timer task ten seconds out, and
 * later updates in that window only add to the maps. When the task fires, sendData waits for a
 * config and sends nothing while counter logging is off, keeping the maps. Otherwise it sends all
 * counts as one GET and each blob as its own POST, then clears both maps.
 */
package com.calbeza.gen6.util

import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.net.ContentType
import com.calbeza.gen6.net.HTTPLoader
import com.calbeza.gen6.net.HttpMethod
import com.calbeza.gen6.net.HttpRequest
import com.calbeza.gen6.net.QueryParams
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CounterLogger {
    companion object {

        /**
         * Ten seconds between the first queued update and the flush, and also the retry interval
         * while no config is loaded.
         */
        private const val flushDelayMs = 10000L

        /**
         * Non-null while a flush is scheduled, so increment and logJson add to the current batch
         * instead of scheduling a second timer.
         */
        private var pendingTask: TimerTask? = null
        /**
         * One Timer thread is shared by every flush task, so scheduled flushes run one after
         * another.
         */
        private val timer = Timer()
        /**
         * Counts per action since the last send; e.g. three swipes leave UsedSwipe at 3.
         */
        private var counters: MutableMap<CounterKey, Int> = mutableMapOf()
        /**
         * Holds only the latest blob per key: logging the same key twice before a flush keeps only
         * the second blob.
         */
        private var blobs: MutableMap<BlobKey, String> = mutableMapOf()

        fun increment(action: CounterKey) {

            // Returns at once, and the count and scheduling happen later on an IO coroutine. Calls
            // made close together may apply in any order, which does not change the totals.
            CoroutineScope(Dispatchers.IO).launch {
                synchronized(CounterLogger) {
                    // A missing key counts from 0, so the first call stores 1.
                    counters [action] = (counters[action] ?: 0) + 1

                    // Batch updates and send them once the delay has passed.
                    if (pendingTask == null) {
                        val task = object : TimerTask() {
                            override fun run() {
                                pendingTask = null
                                sendData()
                            }
                        }
                        timer.schedule(task, flushDelayMs)
                        pendingTask = task
                    }
                }
            }
        }

        fun logJson(key: BlobKey, blob: String) {

            // Same batching as increment, but the blob replaces any earlier one instead of adding
            // to it.
            CoroutineScope(Dispatchers.IO).launch {
                synchronized(CounterLogger) {
                    blobs[key] = blob

                    if (pendingTask == null) {
                        val task = object : TimerTask() {
                            override fun run() {
                                pendingTask = null
                                sendData()
                            }
                        }
                        timer.schedule(task, flushDelayMs)
                        pendingTask = task
                    }
                }
            }
        }

        private fun sendData() {
            // Called from the timer thread. The work moves to an IO coroutine and takes the same
            // lock as increment and logJson, so the maps cannot change mid-send.
            CoroutineScope(Dispatchers.IO).launch {
                synchronized(CounterLogger) {
                    // Without a config yet, retry after the delay.
                    DataRegistry.configHolder ?: run {
                        // Cancels any task already scheduled, so only this retry remains.
                        pendingTask?.cancel ()
                        val task = object : TimerTask() {
                            override fun run() {
                                pendingTask = null
                                sendData()
                            }
                        }
                        timer.schedule(task, flushDelayMs)
                        pendingTask = task
                        return@launch
                    }
                    val config = DataRegistry.configHolder ?: return@launch
                    // Counter logging is on only when the config value is exactly "1". Otherwise
                    // the maps are kept, and nothing is rescheduled until the next update.
                    if (config.getString(HashedValue.counterLoggingEnabledKey) != "1") return@launch

                    if (!counters.isEmpty()) {
                        val qv = QueryParams()

                        for ((key, value) in counters) {
                            // Each count is sent under its code plus "a"; e.g. HomeVisited seen
                            // twice becomes hva=2.
                            qv.put(key.value + "a", value.toString())
                        }

                        val loader = HTTPLoader()
                        val httpRequest = HttpRequest()
                        httpRequest.method = HttpMethod.GET
                        httpRequest.urlVariables = qv
                        loader.load(DataRegistry.config.domain.toHostWithScheme() + "/uicountersapi/increment", httpRequest)

                        // Replaced right after the call, so the next batch counts from zero.
                        counters = mutableMapOf()
                    }

                    if (!blobs.isEmpty()) {
                        // Each blob goes out in its own request, as {"n" : "<key code>", "kv": <blob>}.
                        for ((key, value) in blobs) {
                            // The blob is inserted unescaped, so the body is JSON only if the blob
                            // itself is; e.g. AppInfo with {"x":1} posts {"n" : "aia", "kv":
                            // {"x":1}}.
                            val formData = "{\"n\" : \"${key.value}\", \"kv\": ${value}}"
                        val loader = HTTPLoader()
                        val httpRequest = HttpRequest()
                        httpRequest.method = HttpMethod.POST
                        httpRequest.data = formData
                        httpRequest.contentType = ContentType.APPLICATION_JSON

                        loader.load(DataRegistry.config.domain.toHostWithScheme() + "/uicountersapi/group", httpRequest)
                        }

                        // Cleared only after every blob has been passed to a loader.
                        blobs = mutableMapOf()
                    }
                }
            }
        }
    }
}
