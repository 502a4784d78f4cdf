/*
 * Enumerates three clock display formats by integer code, and the companion maps each code back to
 * its constant through MapLookup.
 */
package com.calbeza.gen6.data

import com.calbeza.gen6.util.MapLookup

enum class ClockFormat(val value: Int) {
    HOURS_12_MERIDIEM_AFTER(1),
    HOURS_12_MERIDIEM_BEFORE(2),
    HOURS_24(3);

    companion object: MapLookup<Int, ClockFormat>(values().associateBy { it.value })
}
