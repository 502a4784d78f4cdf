/*
 * Formats and parses dates through one shared SimpleDateFormat fixed to Locale.UK and the
 * Europe/London time zone, and every method re-applies its own pattern to that formatter before
 * formatting or parsing. formatTime reads the user's clock format and, for 12-hour formats, works
 * out "am" or "pm" from the hour. It then registers a ResourceKeyListener under that key in the
 * main module's observer registry, and the listener's callback writes the received text into a
 * local string. That string is placed before or after the formatted time.
 */
package com.calbeza.gen6.util

import com.calbeza.gen6.data.ClockFormat
import com.calbeza.gen6.data.DataRegistry
import formatting.DateTimePatterns
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class DateFormats {

    /**
     * Each constant holds a SimpleDateFormat pattern that parse and formatWithPattern apply to the
     * shared formatter.
     */
    enum class DateFormatPattern(val pattern: String) {
        DayMonthHoursMins("dd MMM HH:mm"),

        Year("yyyy"),

        HoursMins("HH.mm"),

        YearMonthDayHoursMinsSeconds("yyyy-MM-dd HH:mm:ss"),

        DayMonthYear("dd/MM/yyyy"),

        HoursMinsSeconds("HH:mm:ss"),

        /**
         * The trailing Z adds a numeric zone offset such as +0000.
         */
        GeoComplyUtils("yyyy-MM-dd'T'HH:mm:ssZ"),

        MembersFullDate("yyyy-MM-dd'T'HH:mm:ss.SSS"),

        MembersFullDateNoMS("yyyy-MM-dd'T'HH:mm:ss"),

        BSTFullDateTime("dd/MM/yyyy HH:mm:ss"),

        /**
         * Produces fourteen digits with no separators.
         */
        Data2Char("yyyyMMddHHmmss"),

    }

    companion object {

        /**
         * The starting pattern only lasts until the first call, since every method calls
         * applyPattern first. The fixed time zone means output is in UK local time whatever the
         * device zone.
         */
        private val formatter =
            SimpleDateFormat(DateFormatPattern.YearMonthDayHoursMinsSeconds.pattern, Locale.UK).apply {
                timeZone = TimeZone.getTimeZone("Europe/London")
            }

        // locale is not applied; the shared formatter keeps Locale.UK
        fun parse(string: String, format: DateFormatPattern, locale: Locale? = null): Date? {
            // SimpleDateFormat.parse(String) throws ParseException on text that does not match,
            // rather than returning null.
            formatter.applyPattern(format.pattern)
            return formatter.parse(string)
        }

        fun formatShortDate(date: Date): String {
            // Puts the month first, unlike DayMonthYear.
            formatter.applyPattern("MM/dd/yyyy")
            return formatter.format(date)
        }

        fun formatWithPattern(date: Date, format: DateFormatPattern): String {
            formatter.applyPattern(format.pattern)
            return formatter.format(date)
        }

        fun formatTime(date: Date, showSeconds: Boolean = false): String {

            var timeStateChangedString = ""

            val context = DataRegistry.userSettings

            val clockFormat = context.clockFormat

            // Every clock format except HOURS_24 computes a meridiem. For example, hour 13 gives
            // "pm" and hour 0 gives "am".
            if(clockFormat != ClockFormat.HOURS_24) {
                formatter.applyPattern("HH")

                // "HH" yields two digits from 00 to 23, so hourOfDay falls in 0..23.
                val hourOfDay = formatter.format(date).toInt()

                val timeOfDay = if(hourOfDay < 12 ) "am" else "pm"

                // Registers for the key "am" or "pm" in MainModule, and any value delivered is
                // stored in timeStateChangedString.
                ResourceKeyListener { newValue ->
                    timeStateChangedString = newValue
                }.apply {
                    onChanged(timeOfDay, ModuleName.MainModule)
                }
            }

            // This replaces the "HH" pattern set above with the pattern DateTimePatterns picks
            // from showSeconds and the clock format's value.
            formatter.applyPattern(DateTimePatterns.timePattern(showSeconds, clockFormat.value))

            // The meridiem text goes after the time for HOURS_12_MERIDIEM_AFTER and before it for
            // HOURS_12_MERIDIEM_BEFORE, joined by a space. Any other format returns the time
            // alone.
            return when (clockFormat) {
                ClockFormat.HOURS_12_MERIDIEM_AFTER -> {
                    formatter.format(date) + " $timeStateChangedString"
                }
                ClockFormat.HOURS_12_MERIDIEM_BEFORE -> {
                    timeStateChangedString + " ${formatter.format(date)}"
                }
                else -> formatter.format(date)
            }
        }
    }

    /**
     * onChanged and onChangedWithTransform register this listener under a key in the module's
     * ObserverRegistry. The registry then calls onValueChanged, which forwards to the callback,
     * and a null callback drops the value.
     */
    class ResourceKeyListener(private val callback: ((String) -> Unit)?) : ValueObserver {

        override fun onChanged(key: String, moduleName: ModuleName) {
            ObserverRegistry.forModule(moduleName).observe(key, this)
        }

        override fun onChangedWithTransform(
            key: String,
            moduleName: ModuleName,
            transformBy: (newValue: String) -> String,
        ) {
            ObserverRegistry.forModule(moduleName).observe(key, this, transformBy)
        }

        override fun onValueChanged(newValue: String) {
            callback?.invoke(newValue)
        }
    }
}
