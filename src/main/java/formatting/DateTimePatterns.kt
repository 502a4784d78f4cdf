package formatting

/**
 * SimpleDateFormat patterns for clock times. The am/pm marker is not part of the pattern: callers
 * add their own translated marker for the 12-hour formats.
 */
class DateTimePatterns {
    companion object {
        /**
         * clockFormat is a ClockFormat value: 3 is the 24-hour clock ("HH:mm", e.g. 14:05); 1 and 2
         * are 12-hour clocks ("h:mm", e.g. 2:05). showSeconds appends ":ss".
         */
        fun timePattern(showSeconds: Boolean, clockFormat: Int): String {
            val hours = if (clockFormat == 3) "HH" else "h"
            return if (showSeconds) "$hours:mm:ss" else "$hours:mm"
        }
    }
}
