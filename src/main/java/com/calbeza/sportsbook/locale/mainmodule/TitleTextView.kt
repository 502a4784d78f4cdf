/*
 * A centred, word-wrapped 15-point title for the state popup. Like the sub text, it is bound to a
 * stem value whose {0} placeholder is replaced by the translated state name. The binding happens
 * only in createChildren, and only when both the stem and the name are set. Unlike the sub text,
 * it shows no fallback text when the stem has no data, and its style can be read from outside
 * through titleText.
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

class TitleTextView(context: Context) : AttributedTextView(context), StemAware, DelegateAware {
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
        private val TitleTextFormatFactory = {
            TextStyle(
                typeface = Typeface.DEFAULT,
                fontSize = 15f,
                color = ThemeColors.graphite,
                alignment = Gravity.Center,
                lineBreakMode = TextTruncation.WrapWord
            )
        }
    }

    private val titleTextFormat: Lazy<TextStyle> = lazy(TitleTextFormatFactory)
    val titleText: TextStyle
        get() = this.titleTextFormat.value

    override fun createChildren() {
        super.createChildren()

        this.percentWidth = WidthFraction.Full.value
        this.autoSizeToTextHeight = true
        this.height = 50f
        this.textFormat = this.titleText
        val stem = this.stem
        if (stem != null && translatedStateName != null) {
            val path = stem.data?.let { HashedValue.key.at(it) }
            if (path != null) {
                // The transform reads translatedStateName each time the value changes, so it uses
                // the name set at that moment.
                this.onChangedWithTransform(path, ModuleName.MainModule) {
                    val replaced: String? = this.translatedStateName?.let { name -> it.replace("{0}", name, false) }
                    replaced.toString()
                }
            }
        }
    }
}
