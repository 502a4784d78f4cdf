/*
 * Shows offer text, read from a stem's data under the text attribute or set directly, after
 * putting bonus amounts into it. Each of the three property setters stores its value and then
 * passes the string through formatText2. qualifiedAmount and maxAmount must therefore be set
 * before the text arrives, because changing them later does not reformat text already shown.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import android.graphics.Typeface
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.TextTruncation
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.util.CurrencyFormat
import app.theme.ThemeColors

class BonusAmountTextView(context: Context) : OffersTextView3(context) {

    override var textAttribute: HashedValue = HashedValue.defaultValue()
        set(value) {
            field = value
            // The text is rebuilt and a re-create flagged only when the stem already holds a
            // string for this attribute; otherwise the old text stays.
            stem?.data?.getString(field)?.let {
                text = formatText2(it)
                markNeedsCreate()
            }
        }

    override var stem: Stem? = null
        set(value) {
            field = value
            value?.data?.getString(textAttribute)?.let {
                text = formatText2(it)
                markNeedsCreate()
            }
        }

    override var offersText: String? = null
        set(value) {
            field = value
            // A null value is still stored but leaves the displayed text unchanged.
            this.text = formatText2(value ?: return)
        }

    var qualifiedAmount: String = ""
    var maxAmount: String = ""

    override fun createChildren() {
        super.createChildren()
        paddingTop = 4F
        textFormat = TextStyle(Typeface.DEFAULT, 12f, ThemeColors.stone, Gravity.Left, TextTruncation.WrapWord, 1.5f)
        autoSizeToTextHeight = true
        percentWidth = WidthFraction.Full.value
    }

    // Fills in the amount placeholders and joins paragraphs into a single line.
    fun formatText2(text: String): String {

        return text
            .replace("[max_amount]", CurrencyFormat.format(CurrencyFormat.formatCurrency(maxAmount)))
            .replace("[qualified_amount]", CurrencyFormat.format(CurrencyFormat.formatCurrency(qualifiedAmount)))
            .replace("\r\n\r\n", " ").trim()
    }

    fun getValue(): String {
        return qualifiedAmount
    }
}
