/*
 * Shows a bold, word-wrapped amount message taken from the stem's amountText, with the
 * [max_amount] and [qualified_amount] placeholders filled from maxAmount and qualifiedAmount. The
 * text is rebuilt when the stem is assigned, when attributes are set and when children are
 * created, and each rebuild calls markNeedsCreate.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import android.graphics.Typeface
import com.calbeza.gen6.data.AttributeSet
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.TextTruncation
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.util.CurrencyFormat
import app.theme.ThemeColors

internal class AmountTextLabel(context: Context) : OffersTextView(context) {

    override var stem : Stem? = null
        set(value) {
            field = value
            value?.data?.getString(HashedValue.amountText)?.let {
                text = formatAmounts(it)
                markNeedsCreate()
            }
        }

    /**
     * Both amounts go through CurrencyFormat.formatCurrency and then format. Set them before the
     * stem or attributes, because only those paths rebuild the text.
     */
    var maxAmount = ""
    var qualifiedAmount = ""

    override fun createChildren() {
        // Without an amountText value, no children are created and the text style is never
        // applied.
        val str = stem?.data?.getString(HashedValue.amountText) ?: return

        super.createChildren()
        textFormat = TextStyle(Typeface.DEFAULT_BOLD, 14f, ThemeColors.dusk, Gravity.Left, TextTruncation.WrapWord, 1.4285715f)
        autoSizeToTextHeight = true
        percentWidth = WidthFraction.Full.value
        text = formatAmounts(str)
        markNeedsCreate()
    }

    override fun onAttributesSet(stem: Stem, updateData: AttributeSet) {
        stem.data.getString(HashedValue.amountText)?.let {
            text = formatAmounts(it)
            markNeedsCreate()
        }
    }

    fun formatAmounts(text: String) : String {
        return text
            .replace("[max_amount]", CurrencyFormat.format(CurrencyFormat.formatCurrency(maxAmount)))
            .replace("[qualified_amount]", CurrencyFormat.format(CurrencyFormat.formatCurrency(qualifiedAmount)))
    }

}
