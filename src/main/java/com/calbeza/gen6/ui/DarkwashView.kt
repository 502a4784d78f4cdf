/*
 * A full-size overlay that paints its whole area in one color and repaints when that color
 * changes. It takes itself out of layout when its children are created, and copies its parent's
 * size on each layout request.
 */
package com.calbeza.gen6.ui

import android.content.Context

class DarkwashView(context: Context) : LayoutContainer(context) {
    var background: ArgbColor = ArgbColor(0, 0f)
        set(value) {
            field = value
            invalidateGraphics()
        }

    override fun createChildren() {
        includeInLayout = false
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRect(rect, background)
    }

    override fun onDetachedFromWindow() {
        clearChildren()
        super.onDetachedFromWindow()
    }

    override fun onLayoutRequested() {
        parent?.let { parent ->
            width = parent.width
            height = parent.height
            super.onLayoutRequested()
        }
    }
}
