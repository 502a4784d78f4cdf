/*
 * Transparent view whose painting switches between two shared drawing functions: applyIconSkin
 * sets two nested filled ovals, and applyImageSkin sets one bordered circle. Each apply call also
 * invalidates the graphics so the new skin is drawn.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.SkinnedView
import app.theme.ThemeColors

internal class SkinnedIcon(context: Context) : SkinnedView(context) {

    /**
     * The skins live in the companion, so every instance shares the same two lambdas, and both
     * draw at fixed coordinates, ignoring the rect they are passed.
     */
    companion object {
        private var iconSkin: (ScaledRectF, ShapeRenderer) -> Unit = { _, graphics ->
            graphics.fillOval(ScaledRectF(13f, 9f, 18f, 18f), ThemeColors.forest)
            graphics.fillOval(ScaledRectF(18f, 14f, 8f, 8f), ThemeColors.ivory)
        }

        private var imageSkin: (ScaledRectF, ShapeRenderer) -> Unit = { _, graphics ->
            graphics.drawBorderedCircle(ScaledRectF(13f, 9f, 18f, 18f), ThemeColors.sand, ThemeColors.frost, 1f)
        }
    }

    override fun createChildren() {
        markTransparent()
    }

    fun applyIconSkin() {
        skin = iconSkin
        invalidateGraphics()
    }

    fun applyImageSkin() {
        skin = imageSkin
        invalidateGraphics()
    }
}
