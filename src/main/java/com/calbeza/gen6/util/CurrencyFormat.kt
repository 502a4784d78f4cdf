/*
 * Formats money strings using settings held as shared mutable statics in the companion object, so
 * a change made by any caller affects all later calls. formatCurrency pads the value to two
 * decimals with the user's decimal separator, then adjustForThreshold inserts currencySymbol as a
 * thousands separator once the whole-number part reaches minimumValue. format separately attaches
 * prefix or suffix text, picking the suffix text only for a value of exactly one.
 */
package com.calbeza.gen6.util

import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup
import kotlin.math.abs

class CurrencyFormat {

    companion object {

        /**
         * The formatter is only created on the first threshold adjustment that reaches it. It
         * matches each digit followed by whole groups of three digits, so "1234567.89" gets a
         * separator after the 1 and the 4.
         */
        private val formatterLazy: Lazy<Regex> = lazy { Regex("(\\d)(?=(\\d{3})+(?!\\d))") }

        /**
         * Inserted as the group separator by adjustForThreshold and stripped before parsing in
         * applyAffixes; null turns grouping off.
         */
        var currencySymbol: String? = null
        /**
         * Smallest absolute whole-number part that gets grouping, e.g. 1000 groups 1500.00 but
         * leaves 999.99 unchanged; null turns grouping off.
         */
        var minimumValue: Int? = null
        var currencySuffix: String? = null
        /**
         * When true, format puts the affix text before the value; when false, after it.
         */
        var useSuffix = false
        var useSpace = false
        var currencyPrefix: String? = null

        private fun applyAffixes(value: String): String {
            val curPrefix = this.currencyPrefix ?: return ""

            val curSuffix = this.currencySuffix
            if (curSuffix.isNullOrEmpty()) return curPrefix

            val curCurrencySymbol = this.currencySymbol
            if (curCurrencySymbol.isNullOrEmpty()) return curPrefix

            // a value of exactly one takes the suffix text instead of the prefix text
            if (normalizeDecimals('.', value.replace(curCurrencySymbol, "", false)).toDouble() == 1.0) return curSuffix

            return curPrefix
        }

        fun format(value: String): String {
            val affixedValue = applyAffixes(value)
            val space = if (useSpace) " " else ""

            return if (useSuffix) {
                affixedValue + space + value
            } else {
                value + space + affixedValue
            }
        }

        fun formatCurrency(value: String): String {
            if (DataRegistry.userSettings.currencyDecimalSeparator == null) {
                InfoReporter.log(LogGroup.GENERAL_ENTRY, "Currency Decimal Separator not set, won't format correctly")
                return value
            }

            val normalised = normalizeDecimals(DataRegistry.userSettings.currencyDecimalSeparator ?: ',', value)
            return adjustForThreshold(normalised)
        }

        fun normalizeDecimals(currencyDecimalSeparator: Char, value: String): String {
            var num = value

            // Every '.' or ',' that is not the target separator is rewritten, so "12.5" with ','
            // becomes "12,5" before padding to "12,50".
            num = num.replace(if (currencyDecimalSeparator == '.') ',' else '.', currencyDecimalSeparator)

            if (!num.contains(currencyDecimalSeparator)) { // no decimal separator
                num = "$num${currencyDecimalSeparator}00"
            }
            else if (num.last() == currencyDecimalSeparator) { // decimal separator, but no decimal part
                num = num + "00"
            }
            else if (num.lastIndexOf(currencyDecimalSeparator) == num.length - 2) { // one single digit after decimal point
                num = "${num}0"
            }

            return num
        }


        /**
         * Example with symbol "." and minimumValue 1000: "1234567,50" parses as 1234567, and after
         * stripping dots the regex yields "1.234.567,50". The number is parsed from a
         * dot-normalised copy, but the returned text is built from the input as given.
         */
        fun adjustForThreshold(value: String): String {
            val currencySymbol = currencySymbol ?: return value
            val minimumValue = minimumValue ?: return value
            if (value == "") return value

            val normalised = normalizeDecimals('.', value)
            val parsed = try {
                normalised.toFloat()
            } catch (e: NumberFormatException) {
                return value
            }
            // toInt truncates toward zero and abs drops the sign, so -1500.75 is compared as 1500.
            if (abs(parsed.toInt()) < minimumValue) return value

            val symbolRemoved = value.replace(currencySymbol, "", false)
            return formatter.replace(symbolRemoved, "$1" + currencySymbol)
        }

        private val formatter get() = formatterLazy.value
    }
}
