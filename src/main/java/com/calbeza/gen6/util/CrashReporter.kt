/*
 * Sends crash and ANR details to the backend. reportCrash posts a call stack saved in preferences
 * as plain text. It clears the saved value when the request ends, whether it succeeded or failed.
 * reportAnr reads the newest recorded exit of the app's process. If that exit was an ANR, it
 * passes part of the main thread's trace to the error reporter.
 */
package com.calbeza.gen6.util

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.net.ContentType
import com.calbeza.gen6.net.HTTPLoader
import com.calbeza.gen6.net.HttpMethod
import com.calbeza.gen6.net.HttpRequest
import com.calbeza.gen6.reporting.ErrorReporter
import java.io.BufferedReader
import java.io.InputStreamReader

class CrashReporter {

    companion object {

        /**
         * Created on first report; because both callbacks clear the stack, a failed post is not
         * tried again.
         */
        private val client by lazy {
            HTTPLoader().apply {
                onBytes = { UserPreferences.putStringPref(StringPreferenceKey.CRASH_CALL_STACK, "") }

                onError = { UserPreferences.putStringPref(StringPreferenceKey.CRASH_CALL_STACK, "") }
            }
        }

        fun reportCrash() {
            val callStack = UserPreferences.getStringPref(StringPreferenceKey.CRASH_CALL_STACK)

            if (callStack.isNullOrEmpty()) return

            val request = HttpRequest().also {
                it.contentType = ContentType.TEXT_PLAIN
                it.method = HttpMethod.POST
                it.data = callStack
                it.ignoreHttpErrors = true
            }

            client.load("${DataRegistry.config.domain.toHostWithScheme()}/api/1/clienterrors/android/appcrash", request)
        }

        fun reportAnr(context: Context) {
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager

            // A pid and maximum count of 0 request every recorded exit of this package, newest
            // first.
            val exitReasons = manager?.getHistoricalProcessExitReasons(context.packageName, 0, 0)

            val anrExitInfo = exitReasons?.firstOrNull { it.processName == context.packageName }

            // Only an ANR that is the latest exit of the process is reported; an older ANR
            // followed by another exit reason is skipped.
            if (anrExitInfo == null || anrExitInfo.reason != ApplicationExitInfo.REASON_ANR) return

            val traceStream = anrExitInfo.traceInputStream

            // Collects the main thread's block from the trace, skipping its first six lines, up to 20 lines.
            val logString = if (traceStream == null) {
                "No Info"
            } else {
                val reader = BufferedReader(InputStreamReader(traceStream, Charsets.UTF_8))
                val stackTrace = StringBuilder()
                try {
                    var line = reader.readLine()
                    var count = 0
                    var inMainThread = false
                    // count rises only inside a block that starts at a line containing "main" and
                    // ends at a blank line; the loop stops after 20 such lines, and counts 0 to 5
                    // are skipped, leaving at most 14.
                    while (line != null && count < 20) {
                        if (!inMainThread && line.contains("main")) inMainThread = true
                        if (inMainThread && line.trim().isEmpty()) inMainThread = false
                        if (inMainThread) {
                            if (count > 5) stackTrace.append(line + "\n")
                            count++
                        }
                        line = reader.readLine()
                    }
                    stackTrace.toString()
                } finally {
                    reader.close()
                }
            }

            ErrorReporter.trace("ANDROID ANR LOGGED", logString)
        }
    }
}
