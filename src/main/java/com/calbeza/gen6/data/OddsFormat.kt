/*
 * Odds display formats with integer codes; the companion builds a code-to-format map for
 * MapLookup.
 */
package com.calbeza.gen6.data

import com.calbeza.gen6.util.MapLookup

enum class OddsFormat(public val value : Int) {
    Fractional(1),
    Decimal(2),
    American(3),
    AmericanFractional(4);

    companion object : MapLookup<Int, OddsFormat>(OddsFormat.values().associateBy { it.value })
}
