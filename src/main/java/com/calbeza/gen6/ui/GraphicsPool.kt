/*
 * Lends out ShapeRenderer instances bound to a Canvas and takes them back detached, reusing pooled
 * instances before creating new ones.
 */
package com.calbeza.gen6.ui

import android.graphics.Canvas

class GraphicsPool {

    companion object {
        private val pool = arrayListOf<ShapeRenderer>(ShapeRenderer())

        fun obtain(context: Canvas): ShapeRenderer {
            val graphics = if (pool.size > 0) { pool.removeAt(0) } else { ShapeRenderer() }
            graphics.attachCanvas(context)
            return graphics
        }

        fun recycle(graphics: ShapeRenderer) {
            graphics.detachCanvas()
            pool.add(graphics)
        }
    }
}
