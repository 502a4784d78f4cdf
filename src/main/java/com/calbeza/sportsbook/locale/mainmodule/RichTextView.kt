package com.calbeza.sportsbook.locale.mainmodule

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.navigation.Navigator
import com.calbeza.gen6.ui.ArgbColor
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.StemAttributeTextView
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.TextTruncation
import com.calbeza.gen6.ui.WidthFraction
import app.theme.ThemeColors

class RichTextView(context: Context) : StemAttributeTextView(context), DelegateAware{
    override var delegate: StatePopupListener? = null
    override var translatedStateName: String? = null

    /**
     * attributeSpans is cleared on every text change, so the recorded ranges always belong to the
     * newest text.
     */
    override var transformBy: (String) -> String = { newText: String ->
        attributeSpans.clear()
        val attributes = newText.split("\u0001")

        if (attributes.isEmpty()) {
            newText
        } else {
            text = newText

            attributes.filterIndexed { index, _ -> index % 2 == 1 }.forEach { attribute ->
                val indexPos = newText.indexOf("\u0001$attribute\u0001")
                if (indexPos > -1) {
                    val range = indexPos..("\u0001$attribute\u0001".length + indexPos)
                    attributeSpans.add(range)

                    newText.replaceRange(range.start, range.endInclusive + 1, "")
                }
            }

            // The first marked passage opens the first link: a value starting with "http" is
            // opened as it is; any other value replaces "www" in the configured domain host, with
            // the first-link suffix added after " / " when present.
            if (attributeSpans.firstOrNull() != null) {
                val range = attributeSpans.first()
                addRangeTapHandler(range.first, range.last) {
                    var attribute = stem?.data?.let { HashedValue.readFirstLinkUrl(it) }
                    if( attribute != null) {
                    if (attribute.startsWith("http")) {
                         Navigator.navigateTo(attribute)
                    } else {
                        val data = stem?.data?.getString(HashedValue.firstLinkSuffix)

                            if (data != null) {
                                attribute = DataRegistry.config.domain.toHostWithScheme().replace("www", attribute) + " / " + data
                                Navigator.navigateTo(attribute)
                            }else{
                                attribute = DataRegistry.config.domain.toHostWithScheme().replace("www", attribute)
                                Navigator.navigateTo(attribute)
                            }
                        }
                    }
                }
            }
            // The second passage uses the second-link fields in the same way; passages after the
            // second get no handler.
            if (attributeSpans.size > 1 ) {
                addRangeTapHandler(attributeSpans[1].first, attributeSpans[1].last) {
                    var attribute = stem?.data?.getString(HashedValue.secondLinkUrl)
                    if (attribute != null) {
                        if (attribute.startsWith("http")) {
                            Navigator.navigateTo(attribute)
                        } else {
                            val data =  stem?.data?.getString(HashedValue.secondLinkSuffix)
                            if (data != null){
                                attribute = DataRegistry.config.domain.toHostWithScheme().replace("www", attribute) + " / " + data
                                Navigator.navigateTo(attribute)
                            }else{
                                attribute = DataRegistry.config.domain.toHostWithScheme().replace("www", attribute)
                                Navigator.navigateTo(attribute)
                            }
                        }
                    }
                }
            }

            // The text returned still contains the markers, so the recorded offsets index into it.
            newText
        }
    }

    private val attributeSpans = mutableListOf<IntRange>()

    override fun createChildren() {
        // Without a stem nothing is set up, and the base createChildren is not called.
        if (stem == null) return
        percentWidth = WidthFraction.Full.value
        // Missing fields fall back to size 11, regular weight, colour fafafa and centered
        // alignment.
        val stringSize = stem?.data?.getString(HashedValue.textSize) ?: "11"
        val boldFlag = stem?.data?.getString(HashedValue.textBold) ?: "0"
        val stringColor = stem?.data?.getString(HashedValue.textColor) ?: "fafafa"
        val textAlignment = stem?.data?.getString(HashedValue.textAlignment) ?: "0"

        textFormat = createTextFormat(stringSize, boldFlag, stringColor, textAlignment)
        autoSizeToTextHeight = true

        val text = stem?.data?.let { HashedValue.readText(it) }
        this.text = text ?: ""
        super.createChildren()
    }

    /**
     * Applies bold and the colour derived from pewter over each recorded range, with range.last
     * used as the exclusive end.
     */
    override val attributes: SpannableStringBuilder get() {
        val textAttribute = super.attributes

        attributeSpans.forEach { range ->
            val attributesState = ThemeColors.pewter.hashCode()

            textAttribute.setSpan(ForegroundColorSpan(attributesState), range.first, range.last, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            textAttribute.setSpan(StyleSpan(Typeface.BOLD), range.first, range.last, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        }

        return textAttribute
    }

    fun createTextFormat(stringSize: String, boldFlag: String, stringColor: String, textAlignment: String): TextStyle {
       // A size that does not parse returns a fixed style and ignores the other three arguments.
       val size: Float = stringSize.toFloatOrNull() ?: return TextStyle(Typeface.DEFAULT, 11f, ThemeColors.mist, Gravity.Center, TextTruncation.WrapWord, 3.0f)
       var alignment: Gravity = Gravity.Center
       var format: TextStyle
       // "1" means left, "2" means right, and any other value means centered.
       if(textAlignment == "1") {alignment = Gravity.Left}
       else if (textAlignment == "2") {alignment = Gravity.Right}

       if (boldFlag == "1") {
           // The colour is parsed as hex, so "fafafa" gives 0x00FAFAFA with its top byte zero,
           // while eight digits such as "fffafafa" fill that byte; text that is not hex throws
           // NumberFormatException.
           format = TextStyle(Typeface.DEFAULT_BOLD, size, ArgbColor(stringColor.toLong(16).toInt()), alignment, TextTruncation.WrapWord, 3.0f)
       }else{
           format = TextStyle(Typeface.DEFAULT, size, ArgbColor(stringColor.toLong(16).toInt()), alignment, TextTruncation.WrapWord, 3.0f)
        }

      return format
    }
}
