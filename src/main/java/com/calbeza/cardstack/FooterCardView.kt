package com.calbeza.cardstack

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.ui.Bounds
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ShapeRenderer

/**
 * Variant of [BaseCardView] with a shorter centre line, positioned at y = 545.
 */
internal class FooterCardView(context: Context) : BaseCardView(context) {

    /**
     * This paints exactly as the base does. The shorter line comes only from the overridden
     * bottomPoint.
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
        super.createChildren() // Get the basic card layout from BaseCardView
        // This is set after super.createChildren(), which sets only the size.
        setY(545f)
    }

    /**
     * With a y of 31, the centre line stops at 31 of the card's 79 pixels.
     */
    override var bottomPoint = Point2(0f, 31f)
}
