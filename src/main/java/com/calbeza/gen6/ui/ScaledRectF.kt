/*
 * Holds one rectangle in two forms: an integer Rect in device pixels and the RectF itself in dp.
 * Bounds given in dp are scaled by ValidatedLayout.density and truncated into rect, and syncRectF
 * then divides back. The RectF therefore carries the rounding: with density 1.5 and x 1, rect.left
 * is 1 and the RectF left is about 0.667.
 */
package com.calbeza.gen6.ui

import android.graphics.Rect
import android.graphics.RectF

class ScaledRectF(x:Float=0f, y:Float=0f, width:Float=0f, height:Float=0f) : RectF() {

    val rect = Rect(
            (x* ValidatedLayout.density).toInt(),
            (y* ValidatedLayout.density).toInt(),
            ((x+width)* ValidatedLayout.density).toInt(),
            ((y+height)* ValidatedLayout.density).toInt()
    )

    init {
        syncRectF()
    }

    fun setBounds(x:Float, y:Float, width:Float, height:Float) {
        rect.set(
                (x* ValidatedLayout.density).toInt(),
                (y* ValidatedLayout.density).toInt(),
                ((x+width)* ValidatedLayout.density).toInt(),
                ((y+height)* ValidatedLayout.density).toInt()
        )
        syncRectF()
    }

    /**
     * Call this after changing rect directly, as updateFrame does, so the RectF side matches it.
     */
    fun syncRectF() {
        this.set(
                (rect.left / ValidatedLayout.density),
                (rect.top / ValidatedLayout.density),
                (rect.right / ValidatedLayout.density),
                (rect.bottom / ValidatedLayout.density)
        )
    }

}

typealias Bounds = ScaledRectF
