/*
 * A fixed 50 by 50 layout that stacks a colour swatch under an in-play indicator. The swatch
 * starts invisible, and fadeIn and fadeOut each build a 0.25-second alpha tween on it in opposite
 * directions.
 */
package com.calbeza.lateralswitcher

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.ui.AnimationGroup
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.ArgbColor
import com.calbeza.gen6.ui.tween

class CrossSwitcherView(context: Context) : ValidatedLayout(context) {
    private val bgView = SwatchView(context)

    var inplay = false

    /**
     * Setting a different colour pushes it to the swatch, and an equal value skips the write.
     */
    var crossBgColor : ArgbColor = ThemeColors.ivory
        set(value) {
            if (field != value){
                bgView.bgColor = value
                field = value
            }
        }

    override fun createChildren() {
        width = 50f
        height = 50f

        with(bgView) {
            alpha = 0f
            this@CrossSwitcherView.appendChild(this)
        }

        // The indicator copies inplay only once, here, so later changes to inplay do not reach it.
        with (InplayIndicator(context))  {
            inplay = this@CrossSwitcherView.inplay
            this@CrossSwitcherView.appendChild(this)
        }
    }

    fun fadeIn() {
        AnimationGroup(
            animations = *arrayOf(
                tween(
                    setter = bgView::setAlpha,
                    from = { 0f },
                    to = { 1f }
                )
            ),
            duration = 0.25f
        )
    }

    fun fadeOut() {
        AnimationGroup(
            animations = *arrayOf(
                tween(
                    setter = bgView::setAlpha,
                    from = { 1f },
                    to = { 0f }
                )
            ),
            duration = 0.25f
        )
    }
}
