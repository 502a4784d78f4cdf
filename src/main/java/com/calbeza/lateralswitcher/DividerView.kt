/*
 * A transparent, full-width container 20 units tall that fills one stored rectangle with a
 * translucent divider color.
 */
package com.calbeza.lateralswitcher

import android.content.Context
import com.calbeza.gen6.ui.ArgbColor
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.WidthFraction

class DividerView(context: Context) : LayoutContainer(context) {

    private val rect: ScaledRectF by lazy { ScaledRectF() }

    override fun createChildren() {
        markTransparent()
        percentWidth = WidthFraction.Full.value
        height = 20f
    }

    override fun updateFrame() {
        super.updateFrame()
        // The bounds are set after super.updateFrame(), so they use the width that the update
        // produced.
        rect.setBounds(0f, 15f, width, 1f)
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        // The rect parameter is ignored; the stored rectangle from updateFrame is filled instead.
        graphics.fillRect(this.rect, dividerColor)
    }

    companion object {
        private val dividerColor: ArgbColor = ArgbColor(0x00FFFFFF, 0.3f)
    }
}
