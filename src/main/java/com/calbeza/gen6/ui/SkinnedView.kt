/*
 * Paints itself through a replaceable skin function that receives the bounds and the renderer.
 */
package com.calbeza.gen6.ui

import android.content.Context

open class SkinnedView(context: Context) : ValidatedLayout(context) {

    var skinChanged = false

    var skin: ((Bounds, ShapeRenderer) -> Unit)? = null
        set(value) {
            field = value
            // The flag turns several skin changes made before a paint into a single
            // invalidateGraphics call; paintGraphics clears it.
            if (!skinChanged) {
                skinChanged = true
                invalidateGraphics()
            }
        }

    final override fun paintGraphics(rect: Bounds, graphics: ShapeRenderer) {
        skinChanged = false
        skin?.invoke(rect, graphics)
    }
}
