/*
 * Draws a speech-bubble outline with a small downward tip near its left side and places one
 * full-width text child inside it. createChildren sets the padding and adds the text view.
 * paintGraphics rebuilds the outline from the current size on every paint, so the shape follows
 * any resize.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.paddedLayout
import com.calbeza.gen6.util.ModuleName

internal class ActiveMessageView(context: Context) : LayoutContainer(context) {

    private var messageText = ContextualView(context)
    /**
     * Points 1, 2, 3, 4, 5 and 6 are rewritten on every paint from the view size. The others keep
     * these values.
     */
    private val arrowPoints: Array<Point2> =
        arrayOf(
            Point2(-1f, -1f), Point2(0f, -1f),
            Point2(0f, 0f), Point2(30f, 0f),
            Point2(23f, 0f), Point2(16f, 0f),
            Point2(-1f, 0f), Point2(-1f, -1f)
        )

    override fun createChildren() {

        markTransparent()
        // The 28-unit bottom padding keeps the text above the 10-unit band that the tip occupies.
        layout = paddedLayout(top = 18f, right = 11f, bottom = 28f)

        messageText.apply {
            textFormat = OffersTopicView.textStyle
            onChanged("activemessage", ModuleName.MembersMenuModule)
            autoSizeToTextHeight = true
            percentWidth = WidthFraction.Full.value
            this@ActiveMessageView.appendChild(this)
        }
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        // The body ends 10 units above the view's bottom, and point 4 reaches the bottom edge. For
        // example, with height 60 the body's bottom is at y 50, the tip is at (23, 60), and the
        // tip's base runs from x 30 back to x 16.
        val triangleY = height - 10f

        // The right edge sits one unit past the rect, matching the -1 used for the left edge.
        arrowPoints[1].x = rect.width() + 1f
        arrowPoints[2].x = rect.width() + 1f
        arrowPoints[2].y = triangleY
        arrowPoints[3].y = triangleY
        arrowPoints[4].y = triangleY + 10f
        arrowPoints[5].y = triangleY
        arrowPoints[6].y = triangleY

        // Point 7 repeats point 0, so the outline closes back at the top-left corner.
        graphics.drawPolygon(arrowPoints, ThemeColors.ivory, ThemeColors.silver)
    }
}
