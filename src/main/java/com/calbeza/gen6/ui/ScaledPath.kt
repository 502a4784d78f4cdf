/*
 * Shape code can pass density-independent coordinates, and the density is read from
 * ValidatedLayout on each call, so points added before and after a density change are scaled by
 * different factors. Path methods not overridden here keep raw coordinates.
 */
package com.calbeza.gen6.ui

import android.graphics.Path

// Path whose cubicTo, lineTo and moveTo multiply all points by the current screen density.
class ScaledPath: Path() {
    override fun cubicTo(x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float) {
        super.cubicTo(
            x1 * ValidatedLayout.density, y1 * ValidatedLayout.density,
            x2 * ValidatedLayout.density, y2 * ValidatedLayout.density,
            x3 * ValidatedLayout.density, y3 * ValidatedLayout.density
        )
    }

    override fun lineTo(x: Float, y: Float) {
        super.lineTo(x * ValidatedLayout.density, y * ValidatedLayout.density)
    }

    override fun moveTo(x: Float, y: Float) {
        super.moveTo(x * ValidatedLayout.density, y * ValidatedLayout.density)
    }

    /**
     * For points already in pixels; mixing them with scaled calls in one path needs consistent
     * units.
     */
    fun moveToUnscaled(x: Float, y: Float) {
        super.moveTo(x, y)
    }

    fun lineToUnscaled(x: Float, y: Float) {
        super.lineTo(x, y)
    }
}
