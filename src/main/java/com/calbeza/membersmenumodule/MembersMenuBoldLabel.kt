/*
 * Shows one bold, centred tan text inside a box with a tan border and a transparent fill. The text
 * comes from the stem's data under textAttribute. createChildren builds the label,
 * onCreateChildren fills it in once a stem exists, and onLayoutRequested sizes the box from the
 * measured text width.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import android.graphics.Typeface
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LabelView
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.verticalLayout
import app.theme.ThemeColors

class MembersMenuBoldLabel(context: Context) : LayoutContainer(context), StemAware {

    override var stem: Stem? = null
    private var label = LabelView(context)
    private var textApplied = false

    /**
     * This is the key read from the stem's data. It only takes effect if it is changed before the
     * text is applied, because the text is read once.
     */
    var textAttribute = HashedValue.Text

    override fun createChildren() {
        onStemCleared()
        layout = verticalLayout()

        label.apply {
            textFormat = TextStyle(
                Typeface.DEFAULT_BOLD,
                12f,
                ThemeColors.tan,
                Gravity.Center,
                lineSpacing = 1.5f,
            )
        }

        appendChild(label)
    }

    override fun onCreateChildren() {
        if(!textApplied) {
            // the text is applied only once, as soon as a stem is available
            stem?.let {
                // A missing entry gives an empty label but still counts as applied, so a stem set
                // later will not refill it.
                label.text = it.data[textAttribute] ?: ""
                textApplied = true
            }
        }
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.drawRoundRectWithBorder(rect, ThemeColors.transparent, ThemeColors.tan, 1f, 2f)
    }

    override fun onLayoutRequested() {
        super.onLayoutRequested()

        // The 33 adds room around the text, and the box is never narrower than 100. A text width
        // of 50 gives 83, which is raised to 100, while a width of 120 gives 153.
        val textWidth = label.formatter.width + 33f
        width = if(textWidth < 100f) 100f else textWidth

        label.width = width
        label.height = 33f
    }
}
