/*
 * An 11 by 11 dot on a transparent background whose look is swapped by replacing its skin. The
 * light skin draws an empty circle with a cinder outline. The dark skin draws a filled cinder
 * circle with a transparent border. Both skin lambdas live in the companion, so every dot shares
 * them.
 */
package com.calbeza.loginmodule

import android.content.Context
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.SkinnedView
import app.theme.ThemeColors

internal class PasscodeDotView(context: Context): SkinnedView(context) {
    private companion object {
        private val lightSkin: (ScaledRectF, ShapeRenderer) -> Unit = { rect, graphics ->
            graphics.drawBorderedCircle(rect, ThemeColors.transparent, ThemeColors.cinder, 1f)
        }

        private val darkSkin: (ScaledRectF, ShapeRenderer) -> Unit = { rect, graphics ->
            graphics.drawBorderedCircle(rect, ThemeColors.cinder, ThemeColors.transparent, 1f)
        }
    }

    fun setDarkSkin() {
        skin = darkSkin
    }

    fun setLightSkin() {
        skin = lightSkin
    }

    override fun createChildren() {
        markTransparent()
        width = 11f
        height = 11f
    }
}
