/*
 * Draws a two-stroke chevron whose shape follows progress. Setting progress invalidates frame and
 * graphics, updateFrame rebuilds the four points, and paintGraphics draws them as two lines that
 * meet at the middle.
 */
package com.calbeza.atozmenumodule

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout
import kotlin.math.floor
import kotlin.math.max

internal class ChevronView(context: Context) : ValidatedLayout(context){
    private lateinit var drawingPoints: Array<Point2>

    fun setChevronSize(size: Float){
        width = size
        // Height is half the width rounded down, plus one, so size 13 gives 13 by 7.
        height = floor(size / 2.0f) + 1.0f
    }

    override fun createChildren() {
        markTransparent()
    }

    override fun updateFrame() {
        // At progress 0 the ends sit at y 0 and the middle at height - 1 (6 for size 13); at
        // progress 1 the ends sit at height and max holds the middle at 1.
        drawingPoints = arrayOf(Point2(0.0f, height * progress), Point2(width / 2.0f, max((1.0f - progress) * (height - 1.0f), 1.0f)),
                Point2(width / 2.0f , max((1.0f - progress) * (height - 1.0f), 1.0f)), Point2(width, height * progress))
        super.updateFrame()
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRect(rect, ThemeColors.transparent)
        graphics.drawLine(ThemeColors.pewter, 1.0f, drawingPoints[0], drawingPoints[1])
        graphics.drawLine(ThemeColors.pewter, 1.0f, drawingPoints[2], drawingPoints[3])
    }

    var progress = 0.0f
        set(value){
            invalidateFrame()
            invalidateGraphics()
            field = value
        }

}
