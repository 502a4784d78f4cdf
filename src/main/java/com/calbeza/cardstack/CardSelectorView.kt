/*
 * Shows a full-width bar with two fixed-size chevron buttons laid out horizontally, and forwards
 * their taps to an optional listener. setSelectionState swaps each button between two shared
 * skins. The left button is mirrored on every layout pass, so the same chevron points the other
 * way.
 */
package com.calbeza.cardstack

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.SkinnedView
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.horizontalLayout

class CardSelectorView(context: Context) : LayoutContainer(context) {

    class CardButton(context: Context) : SkinnedView(context) {

        companion object {
            /**
             * Every button shares this skin: two pewter strokes from (19,13) to (29,22) to (19,31)
             * form a right-pointing chevron, and bounds is unused, so the points are fixed.
             */
            private var inactiveSkin: (ScaledRectF, ShapeRenderer) -> Unit = { bounds, renderer ->
                renderer.drawLine(
                    ThemeColors.pewter, 1f, Point2(19f, 13f), Point2(29f, 22f)
                )
                renderer.drawLine(
                    ThemeColors.pewter, 1f, Point2(29f, 22f), Point2(19f, 31f)
                )
            }
            /**
             * Uses the same chevron points as inactiveSkin but strokes in sand, so only the colour
             * tells the two states apart.
             */
            private var activeSkin: (ScaledRectF, ShapeRenderer) -> Unit = { bounds, renderer ->
                renderer.drawLine(
                    ThemeColors.sand, 1f, Point2(19f, 13f), Point2(29f, 22f)
                )
                renderer.drawLine(
                    ThemeColors.sand, 1f, Point2(29f, 22f), Point2(19f, 31f)
                )
            }
        }

        /**
         * The fixed 45 by 51 size holds the chevron's 19 to 29 by 13 to 31 span, and every button
         * starts in the active state.
         */
        override fun createChildren() {
            width = 45f
            height = 51f
            markTransparent()
            showActiveSkin()
        }

        fun showActiveSkin() {
            skin = activeSkin
        }

        fun showInactiveSkin() {
            skin = inactiveSkin
        }
    }

    private val leftButton = CardButton(context)
    private val rightButton = CardButton(context)

    var delegate: CardSelectorListener? = null

    override fun createChildren() {
        layout = horizontalLayout(10f, 5f, 10f)
        appendChild(leftButton)
        appendChild(rightButton)
        // The safe call drops taps while delegate is null, so a listener can be attached at any
        // time after createChildren.
        leftButton.tapHandler = {
            delegate?.onLeftCardTapped()
        }
        rightButton.tapHandler = {
            delegate?.onRightCardTapped()
        }
        percentWidth = WidthFraction.Full.value
    }

    override fun onLayoutRequested() {
        super.onLayoutRequested()

        // Mirror the arrow so the left button points the other way
        leftButton.setScaleX(-1f)
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        // One-pixel top border, then the background
        val borderRect = ScaledRectF(0f, 0f, rect.width(), 1f)
        graphics.fillRect(borderRect, ThemeColors.silver)
        graphics.fillRect(rect, ThemeColors.ash)
    }

    /**
     * True selects the sand active skin and false the pewter inactive one; each button is set on
     * its own, so both, either or neither may be active.
     */
    fun setSelectionState(left: Boolean, right: Boolean) {
        if(left) {
            leftButton.showActiveSkin()
        } else {
            leftButton.showInactiveSkin()
        }
        if(right) {
            rightButton.showActiveSkin()
        } else {
            rightButton.showInactiveSkin()
        }
    }
}
