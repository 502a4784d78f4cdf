/*
 * Reuses Paint objects through one shared list: obtain takes the first or makes a new Paint, and
 * recycle resets one and returns it.
 */
package com.calbeza.gen6.ui

import android.graphics.Paint

class PaintPool {

    companion object {
        private val pool = arrayListOf(Paint())

        fun obtain(): Paint {
            return if(PaintPool.pool.size > 0) PaintPool.pool.removeAt(0) else Paint()
        }

        fun recycle(paint: Paint) {
            paint.reset()
            PaintPool.pool.add(paint)
        }
    }
}
