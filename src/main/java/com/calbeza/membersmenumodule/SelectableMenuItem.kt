/*
 * A transparent row that holds one CheckmarkView in a horizontal layout and always paints a
 * rounded, bordered box. While the item is selected, paintGraphics also draws three lines, and
 * updateFrame recomputes their endpoints from the item's position and size. showContent and
 * hideContent switch the checkmark in or out of view and layout, then ask for a new layout pass.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import app.theme.ThemeColors

internal class SelectableMenuItem(context: Context) : LayoutContainer(context) {
    val contentView = CheckmarkView(context)
    /**
     * The setter is exposed to Java callers as setItemSelected. Assigning it does not recompute
     * borderPoints; that only happens on the next updateFrame.
     */
    @set:JvmName("setItemSelected")
    var selected = false

    private val strongBorder = ThemeColors.butter
    private val thinBorder = ThemeColors.platinum
    /**
     * Six endpoints that paintGraphics reads in pairs (0–1, 2–3, 4–5). They are changed in place
     * each frame rather than reallocated.
     */
    private val borderPoints = List(6) { Point2(0f, 0f) }

    override fun createChildren() {
        markTransparent()
        layout = MenuLayouts.createHorizontalLayout(verticalMargin = 7f, horizontalSpacing = 6f)
        height = 16f
        appendChild(contentView)
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.drawRoundRectWithBorder(rect, ThemeColors.butter, ThemeColors.platinum, 1f, 1f)
        // The lines are drawn at the points from the last updateFrame run while selected, so they
        // are only up to date once a frame has updated them.
        if (selected) {
            graphics.drawLine(strongBorder, 2f, borderPoints[0], borderPoints[1])
            graphics.drawLine(thinBorder, 1f, borderPoints[2], borderPoints[3])
            graphics.drawLine(thinBorder, 1f, borderPoints[4], borderPoints[5])
        }
    }

    override fun updateFrame() {
        super.updateFrame()

        if (selected) {
            // Points 0–1 form the right edge, inset by 1 at top and bottom. For x 0, y 0, width
            // 100 and height 16 this gives (100,1) to (100,15).
            borderPoints[0].x = x + width
            borderPoints[0].y = y + 1f
            borderPoints[1].x = x + width
            borderPoints[1].y = y + height - 1f
            // Points 2–3 run from the top-left corner to just below the top-right corner. Points
            // 4–5 form a one-unit segment down the right edge to the bottom-right corner.
            borderPoints[2].x = x // top-left
            borderPoints[2].y = y // top-left
            borderPoints[3].x = x + width
            borderPoints[3].y = y + 1f
            borderPoints[4].x = x + width
            borderPoints[4].y = y + height - 1f
            borderPoints[5].x = x + width
            borderPoints[5].y = y + height // bottom-right
        }
    }

    fun showContent() {
        contentView.visible = true
        contentView.includeInLayout = true
        // A new layout pass is needed so the horizontal layout includes the checkmark again.
        scheduleLayout()
    }

    fun hideContent() {
        contentView.visible = false
        // Once excluded, the checkmark no longer takes part in the row's width or height.
        contentView.includeInLayout = false
        scheduleLayout()
    }
}
