/*
 * Centred, word-wrapped 12-point body text for the state popup. Its content comes from a stem
 * value, with the {0} placeholder replaced by the translated state name. The text is bound only in
 * createChildren, so the stem and the name must both be set before it runs.
 */
package com.calbeza.sportsbook.locale.mainmodule

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.AttributedTextView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.TextTruncation
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.util.ModuleName

class SubTextView(context: Context) : AttributedTextView(context), StemAware, DelegateAware {
    override var delegate: StatePopupListener? = null
    override var translatedStateName: String? = null
    override var stem: Stem? = null
        set(value) {
            if (value == field) return
            field?.removeDelegate(this)
            value?.addDelegate(this)
            field = value
        }

    private companion object {
        private val SubTextFormatFactory = {
            TextStyle(
                typeface = Typeface.DEFAULT,
                fontSize = 12f,
                color = ThemeColors.graphite,
                alignment = Gravity.Center,
                lineBreakMode = TextTruncation.WrapWord
            )
        }
    }

    private val subText: Lazy<TextStyle> = lazy(SubTextFormatFactory)
    private val subTextStyle: TextStyle
        get() = this.subText.value

    override fun createChildren() {
        super.createChildren()

        this.percentWidth = WidthFraction.Full.value
        this.autoSizeToTextHeight = true
        this.height = 50f
        this.textFormat = this.subTextStyle
        val stem = this.stem
        if (stem != null && translatedStateName != null) {
            // Resolves the stem's data to a key path. With no data, the path is null.
            val path = stem.data?.let { HashedValue.key.at(it) }
            if (path != null) {
                this.onChangedWithTransform(path, ModuleName.MainModule) {
                    // Replaces each {0}, matching case: "Play in {0}" with the name "Ohio" becomes
                    // "Play in Ohio".
                    val replaced: String? = this.translatedStateName?.let { name -> it.replace("{0}", name, false) }
                    replaced.toString()
                }
            } else {
                // Without a path the text falls back to this fixed string instead of staying
                // empty.
                this.text = "playMessage"
            }
        }
    }
}
