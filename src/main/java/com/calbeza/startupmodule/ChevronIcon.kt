/*
 * Draws a fixed-size glyph from four straight strokes in ThemeColors.pine: a V-shaped head, a
 * vertical shaft meeting its point and a thicker baseline beneath.
 */
package com.calbeza.startupmodule

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.Bounds
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ShapeRenderer

class ChevronIcon(context: Context) : ValidatedLayout(context) {
    override fun paintGraphics(rect: Bounds, graphics: ShapeRenderer) {
        // The first two strokes meet at (17, 25), forming a downward point, and the shaft stops at
        // y 23, just above that point.
        graphics.drawLine(ThemeColors.pine, 3.0f, Point2(6.0f, 15.0f), Point2(17.0f, 25.0f))
        graphics.drawLine(ThemeColors.pine, 3.0f, Point2(17.0f, 25.0f), Point2(27.0f, 15.0f))
        graphics.drawLine(ThemeColors.pine, 3.0f, Point2(17.0f, 23.0f), Point2(17.0f, 0.0f))
        graphics.drawLine(ThemeColors.pine, 4.0f, Point2(0.0f, 33.0f), Point2(33.0f, 33.0f))
    }

    override fun createChildren() {
        // The size of 33 wide by 34 tall matches the horizontal span of the drawing from 0 to 33.
        width = 33.0f
        height = 34.0f
    }
}
