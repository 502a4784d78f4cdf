/*
 * Collects messages per LogGroup, and every write runs on the single-thread InfoReporterQueue, so
 * the map takes no locks. log captures the caller's stack, then queues a task. That task stamps
 * the message with time, file, method and line, appends it to its group and passes it on to log at
 * WARNING.
 */
package com.calbeza.gen6.reporting

import com.calbeza.gen6.util.DateFormats
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.util.Calendar
import java.util.concurrent.Executors

class InfoReporter {
    companion object {
        private val logGroups: Lazy<MutableMap<LogGroup, ArrayList<String>>> = lazy { mutableMapOf() }
        private val groups: MutableMap<LogGroup, ArrayList<String>>
            get() = logGroups.value
        val logs: Map<LogGroup, ArrayList<String>>
            get() = if(Thread.currentThread().id == InfoReporterQueueThreadID) groups.toMap() else runBlocking(InfoReporterQueue) { groups.toMap() }
        fun log(group: LogGroup, message: String) {
            // Taken before launch, so the frames are the caller's and not the queue thread's.
            val trace = Throwable().stackTrace
            CoroutineScope(InfoReporterQueue).launch {
                if (groups[group] == null) groups[group] = arrayListOf()
                val doateTime = DateFormats.formatWithPattern(
                    Calendar.getInstance().time,
                    DateFormats.DateFormatPattern.DayMonthHoursMins
                )

                val functionCalled = if (trace.size > 1) trace[2] else null

                val fileName = functionCalled?.fileName ?: "Unknown"
                val functionName = functionCalled?.methodName ?: "Unknown"
                val lineNumber: Any = functionCalled?.lineNumber ?: "Unknown"

                var logString = "$doateTime $fileName $functionName $lineNumber -> $message"
                groups[group]?.add(logString)

                log(logString, TraceLevel.WARNING)
            }
        }
    }
}

// Single thread on which all log groups are read and written
val InfoReporterQueue = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
/**
 * The executor has one thread, so running a block on it once yields the id that logs compares
 * against.
 */
val InfoReporterQueueThreadID = runBlocking(InfoReporterQueue) { Thread.currentThread().id
}
