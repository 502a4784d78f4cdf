package com.calbeza.cardstack

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.AttributedTextView
import com.calbeza.gen6.ui.Bounds
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.PopupComponent
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.sportsbook.App

/**
 * Simple view that displays stem text with visual styling.
 * Full parent width; height and font size depend on the available size.
 */
internal class StemTitleView(context: Context) : ValidatedLayout(context), StemAware, PopupComponent {
    var label: AttributedTextView = AttributedTextView(context)
    override var stem: Stem? = null

    override fun createChildren() {
        // Without a stem, no label is added and no observer is registered.
        val currentStem = stem ?: return
        // At a usableWidth above 950 the view is 38 high with 12pt text. At 950 or below it is 44
        // high with 15pt text.
        App.addObserver(this){
            if (it.usableWidth > 950) {
                height = 38f
                label.textFormat = TextStyle(
                    typeface = Typeface.DEFAULT_BOLD,
                    fontSize = 12f,
                    color = ThemeColors.smoke,
                    alignment = Gravity.Center
                )
            } else {
                height = 44f
                label.textFormat = TextStyle(
                    typeface = Typeface.DEFAULT_BOLD,
                    fontSize = 15f,
                    color = ThemeColors.smoke,
                    alignment = Gravity.Center
                )
            }
            label.width = width
            label.height = height
        }

        percentWidth = WidthFraction.Full.value
        // The label takes the size as it stands here. The observer's later setHeight calls change
        // this view and resize the label to match.
        label.width = width
        label.height = height
        // The shown text is the stem's name entry.
        label.text = currentStem.data.getString(HashedValue.nameKey()) ?: ""
        appendChild(label)
    }

    override fun paintGraphics(rect: Bounds, graphics: ShapeRenderer) {
        graphics.drawRoundRectWithBorder(rect, ThemeColors.storm, ThemeColors.storm, 1f, 2f)
    }

    /**
     * This balances addObserver in createChildren, so App stops calling into a detached view.
     */
    override fun onDetachedFromWindow() {
        App.removeObserver(this)
        super.onDetachedFromWindow()
    }
}
