package com.calbeza.cardstack

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.ui.Bounds
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.sportsbook.App

/**
 * Base card view: fills its background, draws a vertical centre line
 * from [topPoint] to [bottomPoint] and a line from [strokeStart] to [strokeEnd].
 */
internal open class BaseCardView(context: Context) : ValidatedLayout(context) {

    var topPoint = Point2(0f, 0f)
    open var bottomPoint = Point2(0f, 79f)
    var strokeStart = Point2(0f, 0f)
    var strokeEnd = Point2(0f, 0f)

    /**
     * The x positions are recomputed on every paint so the lines follow width changes. At width
     * 400 the centre line runs at x=200 and the second line runs from 0 to 400 along y=0.
     */
    override fun paintGraphics(rect: Bounds, graphics: ShapeRenderer) {
        graphics.fillRect(rect, ThemeColors.dusk)
        topPoint.x = rect.width() / 2f
        bottomPoint.x = rect.width() / 2f
        strokeEnd.x = rect.width()
        graphics.drawLine(ThemeColors.ink, 1f, topPoint, bottomPoint)
        graphics.drawLine(ThemeColors.ink, 1f, strokeStart, strokeEnd)
    }

    override fun createChildren() {
        // A height of 79 matches the default bottomPoint y, so the centre line spans the whole
        // card.
        height = 79f
        width = App.usableWidth
    }
}
