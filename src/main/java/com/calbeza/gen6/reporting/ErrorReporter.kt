/*
 * Reports errors. trace snapshots the stack on the calling thread, then an IO coroutine builds a
 * one-line JSON report and hands it to sink. The report holds the call site, the shared metadata,
 * version and user agent, and Build details. The coroutine also appends a short timestamped line
 * to an in-memory list kept near 100 entries. The companion's var fields are shared by every call
 * and are read when each report is built.
 */
package com.calbeza.gen6.reporting

import android.annotation.SuppressLint
import android.os.Build
import com.calbeza.gen6.data.DataRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date

class ErrorReporter {
    companion object {
        var sink: ReportSink? = null
        var version: String = ""
        private val logs: Lazy<ArrayList<String>> = lazy { arrayListOf() }
        private val logList: ArrayList<String>
            get() {return logs.value}
        val logArray: Array<String>
            get() = synchronized(logList) { logList.toTypedArray() }

        var userAgent: String = ""
        var metadata: Map<String, String> = mutableMapOf()

        /**
         * Backslashes are escaped first, so the backslashes added by later replacements are not
         * doubled; for example a"b becomes a\"b.
         */
        private fun escapeJson(detail: String): String {
            return detail.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\'", "\\u0027")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
        }

        @SuppressLint("SimpleDateFormat")
        fun trace(message: String, metaData: String = "", stackTrace: Array<StackTraceElement>? = null) {
            // The stack is taken here, before the coroutine moves to another thread, so it still
            // shows the caller's frames.
            val trace = stackTrace ?: Throwable().also { it.printStackTrace() }.stackTrace
            CoroutineScope(Dispatchers.IO).launch {
                // One entry is dropped once more than 100 are held, so a list of 101 falls to 100
                // before this call adds its line.
                synchronized(logList) { if (logList.size > 100) logList.removeAt(0) }

                try {
                    // Frame 2 is treated as the call site, and frames 2 onward form functionName,
                    // e.g. "A.f - B.g - "; the summary line keeps only "A.f".
                    val functionCalled = if (trace.size > 2) trace[2] else null

                    var functionName = ""
                    trace.forEachIndexed { ix, s -> if(ix >= 2) functionName += s.className + "." + s.methodName + " - " }

                    val fileName = functionCalled?.fileName ?: "Unknown"
                    val lineNumber: Any = functionCalled?.lineNumber ?: "Unknown"

                    log(message, TraceLevel.ERROR)

                    var metadataText: String = ""
                    if (metaData.isNotEmpty()) metadataText += metaData + " \\n"
                    metadata.entries.toList().forEach { metadataText += it.key+ " : "+ it.value + " \\n"  }

                    sink?.send(
                        """{"filename":"${escapeJson(fileName)}","functionname":"${escapeJson(functionName)}","linenumber":"${escapeJson(lineNumber.toString())}","message":"${escapeJson(message)}","metadata":"${escapeJson(metadataText)}","os":"Android ${escapeJson(Build.VERSION.RELEASE ?: Build.VERSION.CODENAME)} SDK ${escapeJson(
                            Build.VERSION.SDK_INT.toString())}","version":"${escapeJson(version)}","apptype":"Native Android","useragent":"${escapeJson(userAgent)}","language":"${DataRegistry.userSettings.languageId}","countrycode":"${DataRegistry.userSettings.countryCode}","devicemodel":"${escapeJson(Build.MANUFACTURER)} - ${escapeJson(Build.MODEL)}"}"""
                    )
                    synchronized(logList) { logList.add(""+ SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(Date()) +" - $fileName:$lineNumber "+ functionName.split(" - ")[0] +" -> $message") }
                } catch(ex: Exception) {
                    // Any failure while building or sending the report is recorded in
                    // InfoReporter's general group rather than thrown.
                    InfoReporter.log(LogGroup.GENERAL_ENTRY,"Error logging error -> ${ex.message}, Error Attempted: $message")
                }
            }
        }
    }
}
