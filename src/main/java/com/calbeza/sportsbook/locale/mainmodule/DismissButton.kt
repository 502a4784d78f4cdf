/*
 * Draws a full-width dismiss button, 33 high, as a rounded rectangle with a border and wrapped
 * centered text; a tap reports dismissal to whatever listener the parent assigned through
 * DelegateAware.
 */
package com.calbeza.sportsbook.locale.mainmodule

import android.content.Context
import android.graphics.Typeface
import com.calbeza.gen6.ui.Bounds
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.StemAttributeView
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.TextTruncation
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.util.ModuleName
import app.theme.ThemeColors

class DismissButton(context: Context) : StemAttributeView(context), DelegateAware {
    override var delegate: StatePopupListener? = null
    override var translatedStateName: String? = null
    /**
     * Built lazily, on its first read in createChildren.
     */
    private val dismissText: TextStyle by lazy { TextStyle(Typeface.DEFAULT, 13.0f, ThemeColors.deep, Gravity.Center, TextTruncation.WrapWord, 3.0f) }


    override fun paintGraphics(rect: Bounds, graphics: ShapeRenderer) {
        graphics.drawRoundRectWithBorder(rect, ThemeColors.ash, ThemeColors.ash, 1.0f, 2.0f)
    }

    override fun createChildren() {
        markTransparent()
        moduleName = ModuleName.MainModule
        textFormat = dismissText
        height = 33.0f
        percentWidth = WidthFraction.Full.value

        super.createChildren()

        // With no delegate assigned, a tap does nothing; StemGroupView assigns one only to views
        // built from grandchild stems.
        tapHandler = {
            delegate?.onDismiss()
        }
    }
}
