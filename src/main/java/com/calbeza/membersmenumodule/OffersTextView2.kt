/*
 * Shows offer text without formatting, taken from a stem's data by attribute or assigned through
 * offersText.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import android.graphics.Typeface
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.WidthFraction
import app.theme.ThemeColors

class OffersTextView2(context: Context) : OffersTextView3(context) {

    override var textAttribute: HashedValue = HashedValue.defaultValue()
        set(value) {
            field = value
            // Unlike the stem setter, this goes through offersText, so a missing string gets that
            // setter's fallback instead of being skipped.
            stem?.let {
                offersText = it.data?.getString(value)
            }
        }

    override var stem: Stem? = null
        set(value) {
            field = value
            field?.data?.getString(textAttribute)?.let {
                this.text = it
                markNeedsCreate()
            }
        }

    override var offersText: String? = null
        set(value) {
            // On null the text falls back to the previous offersText, then to the current text.
            // The field is overwritten only afterwards, so the previous value can still be read
            // here.
            this.text = value ?: field ?: text
            field = value
        }

    override fun createChildren() {
        super.createChildren()
        percentWidth = WidthFraction.Full.value
        autoSizeToTextHeight = true
        textFormat = TextStyle(Typeface.DEFAULT, 10f, color = ThemeColors.abyss, alignment = Gravity.Left)
    }
}
