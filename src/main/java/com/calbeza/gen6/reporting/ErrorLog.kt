/*
 * Keeps one process-wide, unbounded list of error strings. addError prefixes each with the current
 * time in the DayMonthHoursMins pattern, and logArray returns a copy as an array.
 */
package com.calbeza.gen6.reporting

import com.calbeza.gen6.util.DateFormats
import java.util.ArrayList
import java.util.Calendar

class ErrorLog {
    companion object {
        private val logs: Lazy<ArrayList<String>> = lazy { arrayListOf() }
        private val logList: ArrayList<String>
            get() {return logs.value}
        val logArray: Array<String>
            get() = logList.toTypedArray()
        fun addError(error: String) {
            val doateTime = DateFormats.formatWithPattern(
                Calendar.getInstance().time,
                DateFormats.DateFormatPattern.DayMonthHoursMins
            )
            logList.add("$doateTime $error")
        }
    }
}
