/*
 * A 21 by 21 badge that paints a sweep-gradient ring and holds an ivory oval of the same size,
 * which it moves opposite to its own position.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout
import app.theme.ThemeColors

class ShadowBadge(context: Context) : ValidatedLayout(context) {

    private val shadowLayer = ShadowLayer(
        context
    )

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.drawSweepGradientRing(rect, ThemeColors.darkScrim, ThemeColors.clear.withAlpha(0f), ThemeColors.transparent)
    }

    override fun createChildren() {
        markTransparent()

        width = 21f
        // Height follows width, keeping the ring's box square.
        height = width

        appendChild(shadowLayer)
    }

    class ShadowLayer(context: Context) : ValidatedLayout(context) {
        override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
            graphics.fillOval(rect, ThemeColors.ivory)
        }

        override fun createChildren() {
            clipsToBounds = false

            markTransparent()

            width = 21f
            height = width
        }
    }

    // The shadow layer is offset against the badge's own position.
    override fun setX(x: Float) {
        // E.g. moving the badge to x = 10 puts the layer at -10 inside it, so the layer stays at
        // the origin of the badge's parent.
        shadowLayer.x = -1 * x
        super.setX(x)
    }

    override fun setY(y: Float) {
        shadowLayer.y = -1 * y
        super.setY(y)
    }
}
