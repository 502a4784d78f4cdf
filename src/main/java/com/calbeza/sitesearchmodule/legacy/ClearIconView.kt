/*
 * Renders a fixed 46 by 46 transparent icon whose two strokes are painted from four preset points
 * in the dune theme colour, one unit wide.
 */
package com.calbeza.sitesearchmodule.legacy

import android.content.Context
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.Bounds
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ShapeRenderer
import app.theme.ThemeColors

// Draws a cross from two diagonal lines.
class ClearIconView(context: Context) : ValidatedLayout(context) {

    /**
     * The four points bound a 12-unit square running from 16 to 28 on both axes inside the 46-unit
     * view.
     */
    private val diagonalAStart = Point2(16f, 16f)
    private val diagonalAEnd = Point2(28f, 28f)
    private val diagonalBStart = Point2(16f, 28f)
    private val diagonalBEnd = Point2(28f, 16f)

    override fun paintGraphics(rect: Bounds, graphics: ShapeRenderer) {
        graphics.drawLine(ThemeColors.dune, 1f, diagonalAStart, diagonalAEnd)
        graphics.drawLine(ThemeColors.dune, 1f, diagonalBStart, diagonalBEnd)
    }

    override fun createChildren() {
        width = 46f
        height = 46f
        markTransparent()
        contentDescription = "ssc"
    }
}
