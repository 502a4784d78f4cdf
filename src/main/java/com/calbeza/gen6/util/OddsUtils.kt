/*
 * Converts fractional odds strings into decimal, American and back-converted fractional forms,
 * memoizing results in the shared caches. formatOdds parses "top/bottom", adds one stake unit when
 * displaying, and pads or truncates a four-decimal rendering; isBelowThreshold builds on it.
 * toFraction reverses decimal odds through a floored Euclidean gcd, and toAmerican maps the
 * numerator-to-denominator ratio to signed hundreds. The private mode field steers formatOdds
 * precision and the threshold test.
 */
package com.calbeza.gen6.util

import com.calbeza.gen6.reporting.ErrorReporter
import java.util.Locale
import kotlin.math.floor
import kotlin.math.pow

class OddsUtils {
    companion object OddsFormatter {
        private var mode = 0
        private const val naOdds = "N / O"

        /**
         * The cache is read and written only when displayOdds is true, keyed on the odds string
         * joined with the place count, so "1/2" at 2 places is stored under "1/22". Unparsable or
         * slash-free input yields an empty string.
         */
        fun formatOdds(fractionalOdds: String, decimalPlaces: Int = 2, displayOdds: Boolean = true): String {
            val mapKey = "$fractionalOdds$decimalPlaces"
            if (displayOdds) {
                val returnValue = formattedCache[mapKey]
                if (returnValue != null)
                    return returnValue
            }
            val split = fractionalOdds.split("/")
            var returnValue = ""

            if (split.size > 1) {
                val top = split[0].toDoubleOrNull()
                val bottom = split[1].toDoubleOrNull()
                if (top != null && bottom != null) {
                    // Adding 1 turns fractional odds into decimal odds including the stake, e.g.
                    // "5/2" gives 3.5 when displayed and 2.5 otherwise.
                    var value = (top / bottom) + (if (displayOdds) 1.toDouble() else 0.toDouble())
                    returnValue = "%.4f".format(Locale.US, value)

                    var longestPrice = decimalPlaces
                    // Short prices get a third decimal when it is significant: "1/40" renders as
                    // "1.0250", whose second-to-last character is '5', so it shows "1.025", while
                    // "1/20" gives "1.0500" and stays at "1.05".
                    if (mode == 0 && value < 1.1 && returnValue.split(".")[1].length > 2 && returnValue[returnValue.length - 2] != '0')
                        longestPrice = 3

                    val indexOfPoint = returnValue.indexOf(".", 1)
                    if (decimalPlaces == 0)
                        // Zero places keeps only the integer part, e.g. "3.5000" becomes "3".
                        returnValue = returnValue.substring(0 until if(indexOfPoint > -1) indexOfPoint else Int.MAX_VALUE)
                    else if (indexOfPoint <= -1) { // Add decimals
                        returnValue += "."
                        repeat(longestPrice) { returnValue += "0" }
                    } else {
                        // A negative count cuts characters off the four-decimal string, so places
                        // beyond the requested count are truncated rather than rounded again.
                        val decimalsToAdd = longestPrice - (returnValue.length - (indexOfPoint + 1))
                        if (decimalsToAdd > 0) {
                            repeat(decimalsToAdd) {
                                returnValue += "0"
                            }
                        } else if (decimalsToAdd < 0) {
                            returnValue = returnValue.substring(0 until returnValue.length + decimalsToAdd)
                        }
                    }
                } else {
                    ErrorReporter.trace("Unable to parse ${split[0]} ${split[1]} to doubles")
                }
            }

            if(displayOdds)
                formattedCache[mapKey] = returnValue
            return returnValue
        }

        private fun floorGcd(nom:Double, div:Double):Double = floor(gcd(nom, div))

        /**
         * Euclid's algorithm on doubles using the remainder operator; the result is floored, so
         * non-integer inputs still yield a whole divisor.
         */
        private fun gcd(nom:Double, div:Double):Double {
            return if(nom == 0.0) floor(div)
                   else if(div == 0.0) floor(nom)
                   else gcd(div, nom % div)
        }

        fun isBelowThreshold(fractionalOdds: String): Boolean {
            if(mode <= 1)
                return false

            // Subtracting 1 undoes the stake unit added by formatOdds, so the fractional return is
            // compared with mode; only modes above 1 can report true.
            return formatOdds(fractionalOdds, 4).toDouble() - 1.toDouble() < mode
        }

        fun toFraction(decimalOdds: Double): String {
            val returnValue = fractionCache[decimalOdds]
            if(returnValue != null)
                return returnValue

            // The scale is 10 raised to the length of the number's text, e.g. 1.5 prints as "1.5",
            // giving 1000 and a numerator of 500; dividing both by their gcd of 500 yields "1/2".
            // Even odds of 1.0 give "0/1".
            var preOdd = (10).toDouble().pow(decimalOdds.toString().length)
            var odd = (preOdd * (decimalOdds - 1)).toDouble()
            val gcd = floorGcd(odd, preOdd)
            // This guard skips the division when the gcd is zero.
            if(gcd > 0) {
                odd /= gcd
                preOdd /= gcd
            }

            return "${odd.toInt()}/${preOdd.toInt()}"
        }

        fun toAmerican(fractionalOdds: String): String {
            val cached = americanCache[fractionalOdds]
            if(cached != null)
                return cached

            var americanOdds = ""
            val divisionIndex = fractionalOdds.indexOf("/", 1)
            if(divisionIndex > -1) {
                val numerator = fractionalOdds.substring(0 until divisionIndex).toDouble()
                val denominator = fractionalOdds.substring(divisionIndex+1 until fractionalOdds.length).toDouble()

                val odds = numerator / denominator
                // Ratios of about one or more become positive hundreds, e.g. "5/2" gives "+250"
                // and "1/1" gives "+100"; shorter prices invert the ratio and add 0.999999 before
                // truncating so fractions round up, e.g. "1/2" gives "-200" and "3/7" gives
                // "-234".
                americanOdds = if(odds > 0.999999) "+" + (100 * odds).toInt()
                               else "-" + ((denominator / numerator) * 100 + 0.999999).toInt()
            }
            americanCache[fractionalOdds] = americanOdds

            return americanOdds
        }
    }
}
