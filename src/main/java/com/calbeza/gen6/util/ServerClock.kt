/*
 * Keeps a running server clock: setServerTime parses a London-time stamp into serverTime and a
 * user-offset offsetTime, records the wall-clock moment and notifies listeners via
 * onLanguageSelected. The first call queues advanceClock through the validator, which then adds
 * the elapsed wall time to both dates, reposts itself every second on the main looper and calls
 * onSelectionCancelled on each listener. cutoffTime prefers the offset clock, and listeners are
 * held in a DelegateList.
 */
package com.calbeza.gen6.util

import android.os.Handler
import android.os.Looper
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.delegate.DelegateList
import com.calbeza.gen6.delegate.Delegates
import com.calbeza.gen6.reporting.ErrorReporter
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class ServerClock : Delegates<LanguageSelectionListener> {

    var timeString:String? = null
        private set(value) { field = value }

    private var displayTime:String? = null

    var serverTime:Date? = null
        private set(value) { field = value }
    val serverTimeAlt:Date?
        get() { return serverTime }

    private var offsetTime:Date? = null
    val cutoffTime:Date?
        get() {
            return if (offsetTime != null) offsetTime else serverTime
        }

    private var lastTick:Long = 0

    private val delegateList = DelegateList<LanguageSelectionListener>()
    private val handler = Handler(Looper.getMainLooper())

    fun setServerTime(time: String) {
        // Only the first call, while timeString is still null, starts the tick loop; later calls
        // just reset the base time, so no second loop is queued.
        if(timeString == null) DataRegistry.validator.invokeLater { advanceClock() }

        timeString = time
        serverTime = ServerClockParser.parseTime(time).time
        lastTick = System.currentTimeMillis()

        offsetTime = ServerClockParser.parseTimeWithOffset(time).time

        delegates.forEach { it.onLanguageSelected(time) }
    }

    // Moves both clocks forward by the time elapsed since the last tick and schedules the next tick
    private fun advanceClock() {
        // With no tick recorded the method returns before rescheduling, which ends the loop.
        if(lastTick == 0.toLong()) return

        val currentTime = System.currentTimeMillis()
        // Elapsed time is measured between ticks rather than assumed to be one second, so late
        // handler runs still keep the clocks in step.
        val timePassedMS = currentTime - lastTick
        lastTick = currentTime

        Calendar.getInstance().apply {
            time = serverTime ?: Date(System.currentTimeMillis())
            this.add(Calendar.MILLISECOND, timePassedMS.toInt())
            serverTime = time

            // The same Calendar is reused for the offset clock; a missing date falls back to the
            // current device time.
            time = offsetTime ?: Date(System.currentTimeMillis())
            this.add(Calendar.MILLISECOND, timePassedMS.toInt())
            offsetTime = time
        }

        handler.postDelayed({ advanceClock() }, 1000)

        delegates.forEach { it.onSelectionCancelled() }

        serverTime?.let { serverTime ->
            displayTime = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.UK).format(serverTime)
        }
    }

    companion object ServerClockParser {
        fun parseTime(input: String): Calendar {
            val formatter: DateFormat = SimpleDateFormat("yyyyMMddHHmmss", Locale.UK)
            formatter.timeZone = TimeZone.getTimeZone("Europe/London")
            try {
                // Only the first 14 characters match the yyyyMMddHHmmss pattern, so any trailing
                // characters are dropped before parsing.
                val cleansedInput = if (input.length > 14) input.subSequence(0, 14).toString() else input
                var date: Date? = formatter.parse(cleansedInput)
                if(date == null) {
                    ErrorReporter.trace("No date parsed for $input - Defaulting to current time")
                    date = Date(System.currentTimeMillis())
                }
                return Calendar.getInstance().apply {
                    time = date
                }
            } catch (e: ParseException) {
                // Unparsable stamps fall back to the device's current time instead of failing.
                ErrorReporter.trace("Error parsing $input - Defaulting to current time")
                return Calendar.getInstance().apply {
                    time = Date(System.currentTimeMillis())
                }
            }
        }

        /**
         * A positive offset moves the time forward, e.g. 60 gives a time one hour later than
         * parseTime.
         */
        fun parseTimeWithOffset(input: String): Calendar = parseTime(input).apply { add(Calendar.MINUTE, DataRegistry.user.timeOffsetMinutes) }
    }

    override fun addDelegate(delegate: LanguageSelectionListener) {
        delegateList.addDelegate(delegate)
    }

    override fun removeDelegate(delegate: LanguageSelectionListener) {
        delegateList.removeDelegate(delegate)
    }

    override val delegates: ArrayList<LanguageSelectionListener>
        get() = delegateList.delegates
}
