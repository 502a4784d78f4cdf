/*
 * Row that shows a stem attribute as bold, centered text inside a full-width inner container and
 * draws rule lines around it. paintGraphics draws 1-wide gravel horizontal borders plus a 2-wide
 * gravel line down the left edge, using points that updateFrame recomputes from the current
 * height.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.StemTextView
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.horizontalLayout

internal class StemLineView (context: Context): LayoutContainer(context), StemAware {
    override var stem:Stem? = null

    /**
     * Declared lateinit, so updateFrame must run before paintGraphics; otherwise reading it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var drawingPoints: Array<Point2>

    override fun createChildren() {

        layout = horizontalLayout(0f, 0f, 15f, 0f)
        markTransparent()

        val container = LayoutContainer(context).apply {
            layout = horizontalLayout(0f, 11f, 0f, 13f)
            percentWidth = WidthFraction.Full.value
        }

        val label = StemTextView(context).apply {
            autoSizeToTextHeight = true
            percentWidth = WidthFraction.Full.value
            // The label copies the row's stem once, at this point; this code does not pass on a
            // stem that is set on the row later.
            stem = this@StemLineView.stem
            stemAttributeName = HashedValue.stemAttributeName()
            textFormat = TextStyle(Typeface.DEFAULT_BOLD, 14f, ThemeColors.clear, Gravity.Center)
        }

        appendChild(container)
        container.appendChild(label)
    }

    override fun paintGraphics(rect: ScaledRectF, shapes: ShapeRenderer) {
        shapes.drawHorizontalBorders(rect, ThemeColors.transparent, ThemeColors.gravel, 1f)
        shapes.drawLine(ThemeColors.gravel, 2f, drawingPoints[0], drawingPoints[1])
    }

    override fun updateFrame() {
        super.updateFrame()
        // For a height of 40 the line runs from (0,0) to (0,40), along the row's left edge.
        drawingPoints = arrayOf(
            Point2(0f, 0f),
            Point2(0f, height)
        )
    }
}
