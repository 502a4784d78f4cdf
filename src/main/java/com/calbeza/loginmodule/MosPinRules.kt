/*
 * Holds PIN rejection rules: named invalid patterns plus a list of specific disallowed PINs.
 */
package com.calbeza.loginmodule

import com.calbeza.gen6.data.Marker

@Marker
data class MosPinRules(
    val InvalidPinPatterns: Map<String, String>,
    var SpecificInvalidPins: Array<String>
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MosPinRules

        if (InvalidPinPatterns != other.InvalidPinPatterns) return false
        // A data class compares arrays by reference, so contentEquals is used to make rule sets
        // with the same PINs equal.
        if (!SpecificInvalidPins.contentEquals(other.SpecificInvalidPins)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = InvalidPinPatterns.hashCode()
        // contentHashCode keeps the hash consistent with the content-based equals.
        result = 31 * result + SpecificInvalidPins.contentHashCode()
        return result
    }
}
