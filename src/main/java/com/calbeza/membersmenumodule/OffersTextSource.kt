/*
 * Turns offersText into the displayed text in three steps. First the optional transformBy runs,
 * then each "[T<digits>]" token becomes a formatted local date-time, and then each "<number>
 * [ISO]" token becomes a currency-formatted amount. The result is written to text. A user level
 * change reruns the whole pipeline through reloadOffers.
 */
package com.calbeza.membersmenumodule

import com.calbeza.gen6.data.User
import com.calbeza.gen6.data.UserChangeListener
import com.calbeza.gen6.util.CurrencyFormat
import com.calbeza.gen6.util.DateFormats
import com.calbeza.gen6.data.DataRegistry
import java.util.Date
import java.util.TimeZone

interface OffersTextSource : UserChangeListener, OffersTextHolder {

    var text: String
    var transformBy: ((String) -> String)?

    fun reloadOffers() {
        applyOffersText()
    }

    /**
     * For example, "Win 10.50 [ISO]" passes "10.50" to CurrencyFormat.format and splices the
     * result in. The loop ends when no match remains, or when the next match has exactly the same
     * range as the last one, so replacement output that re-forms a token in place cannot loop
     * forever.
     */
    fun formatText(paragraph: String): String {
        var text = paragraph
        val strPattern = "\\d*\\.?\\d+\\s\\[{1}ISO\\]{1}"
        val pattern = Regex(strPattern)
        var m = pattern.find(text)?.range
        while (m != null) {
            val isoValue = text.substring(m.first, m.last + 1)
            val numPattern = "\\d*\\.?\\d+"
            val numPattern2 = Regex(numPattern)
            val numMatched = numPattern2.find(isoValue)?.range ?: return text
            val number = isoValue.substring(numMatched.first, numMatched.last + 1)
            val chars = CurrencyFormat.format(number)
            text = text.replaceRange(m.first, m.last + 1, chars).toString()
            val new = pattern.find(text)?.range
            if (new == m) {
                break
            } else {
                m = new
            }
        }
        return text
    }

    private fun localizeTimes(text: String): String {
        var paragraph = text
        // The digits inside the brackets are read as epoch milliseconds, so "[T5000]" becomes the
        // Date 5,000 ms after the epoch before any shift.
        val timePattern = """\[T(\d)+\]"""
        val pattern = Regex(timePattern)
        var m = pattern.find(paragraph)?.range
        while (m != null) {
            val time = paragraph.substring(m.first, m.last + 1)
            val timeSubPattern = Regex("\\d+")
            val mSub = timeSubPattern.find(time)?.range ?: return text
            val date = time.substring(mSub.first, mSub.last + 1).toLongOrNull()?.let { Date(it) } ?: return paragraph

            val isDaylightTime = TimeZone.getDefault().inDaylightTime(Date())
            val isDaylightTimeOfTime = TimeZone.getDefault().inDaylightTime(date)

            // Shift by the server offset (minutes, so times 60,000 ms), and take back an hour when only the target date falls in daylight time
            val serverOffset = DataRegistry.user.timeOffsetMinutes
            // With timeOffsetMinutes of 30, the date moves forward by 1,800,000 ms.
            val newTime = Date((date.time + serverOffset * 60 * 1000L))

            val localizedTime =
                if (!isDaylightTime && isDaylightTimeOfTime) {
                    val offsetTime = newTime.time - HOUR_IN_MILLIS
                    Date(offsetTime)
                } else {
                    newTime
                }

            // Each token is replaced in place, and the search restarts from the updated paragraph,
            // so tokens are handled left to right until none are left.
            val value = DateFormats.formatWithPattern(localizedTime, DateFormats.DateFormatPattern.DayMonthHoursMins)
            paragraph = paragraph.replaceRange(m.first, m.last + 1, value).toString()
            val new = pattern.find(paragraph)?.range
            if (new == m) {
                break
            } else {
                m = new
            }
        }
        return paragraph
    }

    fun applyOffersText() {
        val text = offersText ?: return
        // A null transformBy leaves the raw text unchanged. Times are localized before currency
        // formatting, and a null offersText leaves text as it was.
        val suppliedTransform = transformBy?.invoke(text) ?: text
        this.text = formatText(localizeTimes(suppliedTransform))
    }

    override fun onLevelChanged(user: User, level: Int) {
        reloadOffers()
    }

    companion object {
        private const val HOUR_IN_MILLIS = 3600000L
    }
}
