package com.calbeza.mainmodule

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.ui.StemAttributeTextView
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.util.ModuleName
import java.net.URL

/**
 * [StemAttributeTextView] whose text marks link ranges with `\u0001` markers.
 *
 * The marked ranges are styled as links; tapping the last one opens the dialer.
 */
class LinkifiedTextView(context: Context) : StemAttributeTextView(context) {

    /** Ranges of marked text, styled as links. */
    private var highlightRanges: Array<IntRange> = emptyArray()

    /**
     * Each run clears the ranges first. The string is returned unchanged and is also assigned to
     * text.
     */
    override var transformBy: (String) -> String = { it ->
        highlightRanges = arrayOf()
        val components = it.split("\u0001")

        if (components.isNotEmpty()) {
            text = it
            var plainText = it

            // Every split piece is tried, but only pieces that still sit between two markers in
            // plainText match.
            components.forEach { subText ->
                val key = "\u0001$subText\u0001"
                val startIndex = plainText.indexOf(key)

                if (startIndex > -1) {
                    val range = startIndex..(startIndex + key.length)

                    highlightRanges += range
                    // Removes every copy of the key, so a repeated key records only one range.
                    plainText = plainText.replace("\u0001$subText\u0001", "")
                }
            }

            // Only the last marked range opens the dialer
            highlightRanges.lastOrNull()?.let { lastRange ->
                addRangeTapHandler(lastRange.first, lastRange.last) {
                    val data = stem?.data ?: return@addRangeTapHandler
                    val phoneNumber = DataRegistry.userSettings.phoneNumber ?: return@addRangeTapHandler
                    val url = URL(phoneNumber)
                    val uri = Uri.parse("tel://$url")

                    val dialIntent = Intent(Intent.ACTION_DIAL).apply {
                        this.data = uri
                    }

                    context.startActivity(dialIntent)
                }
            }
        }

        it
    }

    override fun createChildren() {
        // Set before the superclass call so that the call sees it.
        moduleName = ModuleName.LoginModule
        super.createChildren()

        percentWidth = WidthFraction.Full.value
        markTransparent()

        textFormat = TextStyles.wrappedSmall
        autoSizeToTextHeight = true
        stemAttributeName = HashedValue.attributeName
    }

    /** Styles the marked link ranges. */
    override val attributes: SpannableStringBuilder get() {
        val attributes = super.attributes

        for (range in highlightRanges) {
            // Both spans cover range.first until range.last.
            attributes.setSpan(StyleSpan(TextStyles.boldSmall.typeface.style), range.first, range.last, 33)
            attributes.setSpan(ForegroundColorSpan(TextStyles.boldSmall.color.argb), range.first, range.last, 33)
        }

        return attributes
    }
}
