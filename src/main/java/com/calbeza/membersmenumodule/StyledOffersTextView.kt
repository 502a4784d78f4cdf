/*
 * Shows one "~"-separated segment of a stem's offer text, with amount placeholders filled in and
 * marked spans highlighted. The offersText setter picks the segment, the getter fills the
 * placeholders, transformBy strips the markers and fills spanRanges, and getAttributes turns those
 * ranges into bold cinder spans.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import app.theme.ThemeColors
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.util.CurrencyFormat

class StyledOffersTextView(context: Context) : MultiOfferTextView(context) {

   /**
    * The list is cleared on every transform, and its indices refer to the string with the markers
    * removed.
    */
   private val spanRanges = mutableListOf<IntRange>()

    // Strips each pair of markers and records the range between them for highlighting.
    override var transformBy: ((String) -> String)? = {

        spanRanges.clear()
        var textToProcess = it
        text = it

        var continueProcessing = true

        while (continueProcessing) {
            val openingIndex = textToProcess.indexOf("\u0001")
            if (openingIndex != -1) {
                textToProcess = textToProcess.replaceFirst("\u0001", "")
                val closingIndex = textToProcess.indexOf("\u0001")
                if (closingIndex != -1) {
                    textToProcess = textToProcess.replaceFirst("\u0001", "")
                    // The opening marker is removed before the closing one is searched for, so
                    // closingIndex is an exclusive end: a|bc|d, with | as the marker, gives 1..3
                    // over abcd.
                    spanRanges.add(openingIndex..closingIndex)
                    continue
                }
            }

            // A lone marker is still removed but records no range.
            continueProcessing = false
        }


        textToProcess
    }

    override var offersText: String?
        get()  {
             val text = super.offersText ?: return null

             return text.replace("[PerReferralAmount]", CurrencyFormat.format(stem?.data?.getString(HashedValue.perReferralAmount()) ?: ""))
             .replace("[TotalPerYearAmount]", CurrencyFormat.format(stem?.data?.getString(HashedValue.totalPerYearAmount()) ?: ""))
             .replace("[ReferralsRemaining]", stem?.data?.getString(HashedValue.referralsRemaining()) ?: "")
         }
    set(value) {

        // The assigned value is not read. With stem text A~B~C and order 1 the segment is B, while
        // order 3 or no stem leaves the text unchanged.
        val orderId = offerTextOrder ?: return
        val split = stem?.data?.getString(textAttribute)?.split("~") ?: return
        val stringsList = split.toList()

        if (stringsList.size > orderId)
            super.offersText = stringsList[orderId]
    }

    fun getAttributes(): SpannableStringBuilder {
        val spannableStringBuilder = SpannableStringBuilder(text)

        spanRanges.forEach {
            // it.last serves as the exclusive end, matching the way transformBy records the
            // closing index.
            spannableStringBuilder.setSpan(
                StyleSpan(Typeface.DEFAULT_BOLD.style),
                it.first,
                it.last,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            spannableStringBuilder.setSpan(
                ForegroundColorSpan(
                    ThemeColors.cinder.argb
                ),
                it.first,
                it.last,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }

        return spannableStringBuilder
    }
}
