/*
 * Holds a list of breach records, each with a type id, a date-time string and a string flag.
 * breachDate is parsed again on every read. It is null only when both date patterns give null.
 */
package com.calbeza.mainmodule

import com.calbeza.gen6.data.Marker
import com.calbeza.gen6.util.DateFormats
import java.util.Date

@Marker
data class Breaches(var breaches: ArrayList<Breach>) {
    @Marker
    data class Breach(var breachTypeId: Int, var breachDateTime: String, var isBreachOne: String) {

        // Falls back to the format without milliseconds
        val breachDate: Date?
            get() {
                return DateFormats.parse(breachDateTime, DateFormats.DateFormatPattern.MembersFullDate) ?: DateFormats.parse(breachDateTime, DateFormats.DateFormatPattern.MembersFullDateNoMS)
            }
    }

}
