/*
 * A full-width button, 35 units tall, for the state popup. It draws a bordered rounded rectangle
 * behind centred, word-wrapped text and passes each tap to its delegate's onAccepted.
 */
package com.calbeza.sportsbook.locale.mainmodule

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.StemAttributeView
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.TextTruncation
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.util.ModuleName

class AcceptButton(context: Context) : StemAttributeView(context), DelegateAware {
    override var delegate: StatePopupListener? = null
    override var translatedStateName: String? = null

    private companion object {
        /**
         * This is a factory, not a finished style, so each button's lazy builds its own TextStyle
         * only when the style is first read.
         */
        private val AcceptTextFormatFactory = {
            TextStyle(
                typeface = Typeface.DEFAULT,
                fontSize = 13f,
                color = ThemeColors.smoke,
                alignment = Gravity.Center,
                lineBreakMode = TextTruncation.WrapWord,
                lineSpacing = 3f
            )
        }
    }

    private val acceptText: Lazy<TextStyle> = lazy(AcceptTextFormatFactory)
    private val acceptTextStyle: TextStyle
        get() = this.acceptText.value

    override fun paintGraphics(canvasRect: ScaledRectF, backGraphics: ShapeRenderer) =
        backGraphics.drawRoundRectWithBorder(canvasRect, ThemeColors.deep, ThemeColors.abyss, 1f, 2f)

    override fun createChildren() {
        this.markTransparent()
        this.moduleName = ModuleName.MainModule
        this.percentWidth = WidthFraction.Full.value
        this.height = 35f
        this.textFormat = this.acceptTextStyle
        // The layout and text format are assigned before the base class builds its children.
        super.createChildren()

        // The handler is attached after the base call. It reads the delegate when the tap happens,
        // so a delegate set after creation still gets the tap.
        this.tapHandler = { this.delegate?.onAccepted() }
    }
}
