package com.calbeza.gen6.ui

import android.graphics.Rect
import android.graphics.RectF

/**
 * Holds one rectangle twice: an integer Rect in device pixels and this RectF in layout units.
 */
class ScaledRectF(x:Float=0f, y:Float=0f, width:Float=0f, height:Float=0f) : RectF() {

    private val rect = Rect(
            (x* BaseView.Scale.density).toInt(),
            (y* BaseView.Scale.density).toInt(),
            ((x+width)* BaseView.Scale.density).toInt(),
            ((y+height)* BaseView.Scale.density).toInt()
    )

    fun setBounds(x:Float, y:Float, width:Float, height:Float) {
        rect.set(
                (x* BaseView.Scale.density).toInt(),
                (y* BaseView.Scale.density).toInt(),
                ((x+width)* BaseView.Scale.density).toInt(),
                ((y+height)* BaseView.Scale.density).toInt()
        )
        syncRectF()
    }

    fun syncRectF() {
        // Example: density 2, left 3 gives 1.5. Values round-trip only to whole device pixels.
        this.set(
                (rect.left / BaseView.Scale.density),
                (rect.top / BaseView.Scale.density),
                (rect.right / BaseView.Scale.density),
                (rect.bottom / BaseView.Scale.density)
        )
    }

    fun getRect(): Rect {
        return rect
    }

}
