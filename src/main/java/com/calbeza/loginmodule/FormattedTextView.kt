/*
 * A stem-attribute text view whose transform splits the incoming string on the 0x01 marker and
 * records the index range of each marked segment. The transform runs as the transformBy hook and
 * clears markupRanges on every call, so attributes always styles the ranges from the most recent
 * string. Each range gets the footnote typeface style and colour. Only the last range gets a tap
 * handler, which dials a number built from the stem's data. createChildren fixes width,
 * transparency, caption format and the attribute key.
 */
package com.calbeza.loginmodule

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.ui.StemAttributeTextView
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.util.ModuleName
import com.calbeza.sportsbook.App

class FormattedTextView(context: Context) : StemAttributeTextView(context) {

    private var markupRanges: Array<IntRange> = arrayOf()

    // Collects the ranges wrapped in 0x01 markers; tapping the last one opens the dialer.
    private var transform: ((String) -> String) = { value ->
        markupRanges = arrayOf()
        val attributeParts = value.split(0x01.toChar().toString())
        if (attributeParts.isNotEmpty()) {
            // Each marked segment found is removed from workingValue, so ranges found later are
            // offsets into the shortened string rather than into value.
            var workingValue = value
            text = workingValue
            attributeParts.forEach { part ->
                val delimited = 0x01.toChar().toString() + part + 0x01.toChar().toString()
                val indexOfStart = workingValue.indexOf(delimited)
                if (indexOfStart > -1) {
                    // With delimited length 3 at index 1 this gives 1..4; attributes later passes
                    // first and last to setSpan as start and end.
                    val attributeRange = indexOfStart..indexOfStart + delimited.length
                    markupRanges = markupRanges + attributeRange
                    workingValue = workingValue.replace(0x01.toChar().toString() + part + 0x01.toChar().toString(), "")
                }
            }

            val attributeRange = markupRanges.lastOrNull()
            if (attributeRange != null) {
                addRangeTapHandler(attributeRange.first, attributeRange.last) {
                    // The tap does nothing when there is no stem or its data is null.
                    val dialNumber = stem?.data?.let { HashedValue.buildString(it) } ?: return@addRangeTapHandler
                    val phoneNumber = Uri.parse(dialNumber)
                    App.currentActivity?.startActivity(Intent(Intent.ACTION_DIAL, phoneNumber))
                }
            }
        }
        value
    }

    override fun createChildren() {
        moduleName = ModuleName.LoginModule
        super.createChildren()

        percentWidth = WidthFraction.Full.value
        markTransparent()
        textFormat = LoginTextStyles.wrappedCaptionFormat
        autoSizeToTextHeight = true

        stemAttributeName = HashedValue.stemAttributeKey
    }

    /**
     * Assigning a new transform replaces the marker parsing entirely, and markupRanges then keeps
     * whatever the previous transform left.
     */
    override var transformBy: (String) -> String
        get() {
            return transform
        }
        set(value) {
            transform = value
        }


    /**
     * When no ranges were recorded, the builder from super is returned without extra spans.
     */
    override val attributes: SpannableStringBuilder get() {
        val formattedAttributes = super.attributes

        markupRanges.forEach { range ->
            formattedAttributes.setSpan(StyleSpan(LoginTextStyles.footnoteFormat.typeface.style), range.first, range.last, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            formattedAttributes.setSpan(ForegroundColorSpan(LoginTextStyles.footnoteFormat.color.argb), range.first, range.last, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        return formattedAttributes
    }
}
