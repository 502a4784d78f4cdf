/*
 * Shows a horizontal row made of an 18-by-18 check box followed by a text label from the login
 * module. Tapping anywhere in the row calls the box's animateToggle. That method first calls its
 * delegate, this view, whose onDismiss flips checked. It then tweens the border, background and
 * tick colours over 0.2 seconds. The flag and the colours are tracked separately, so checked
 * changes at once while the colours catch up.
 */
package com.calbeza.loginmodule

import android.content.Context
import com.calbeza.gen6.ui.ArgbColor
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.QuartEasings
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.horizontalLayout
import com.calbeza.gen6.ui.tween
import com.calbeza.gen6.util.ModuleName
import app.theme.ThemeColors

class RememberMeView(context: Context): LayoutContainer(context), DismissListener {

    /**
     * Starts false to match the box's initial ash border. It is flipped only through onDismiss,
     * once per toggle, before the colour animation starts.
     */
    var checked = false
    private val checkBox = CheckBox(context)
    private val label = ContextualView(context)

    override fun createChildren() {
        layout = horizontalLayout(10f,10f,0f, 10f,true)
        checkBox.delegate = this
        appendChild(checkBox)
        label.textFormat = LoginTextStyles.bodyFormat
        label.onChanged("kmltext", ModuleName.LoginModule)
        appendChild(label)
        // The whole row, not just the box, acts as the toggle target.
        tapHandler = {
            checkBox.animateToggle()
        }
    }

    override fun onDismiss() {
        checked = !checked
    }

    override fun onLayoutRequested() {
        super.onLayoutRequested()
        checkBox.width = 18f
        checkBox.height = 18f
        label.height = 18f
        label.width = label.formatter.width.toFloat()
    }

    class CheckBox(context: Context): ValidatedLayout(context) {

        /**
         * Two tick segments in the box's own coordinates: (4,8) to (7,12), then (7,12) to (14,6).
         * The middle point is repeated so each drawLine takes one pair.
         */
        private val tickPoints = arrayOf(Point2(4f, 8f), Point2(7f, 12f), Point2(7f, 12f), Point2(14f, 6f))
        var delegate: DismissListener? = null

        // Changing the border colour triggers a redraw
        private var currentColor = ThemeColors.ash
            set(value) {
                field = value
                invalidateGraphics()
            }
        private var backgroundColour = ThemeColors.linen
        private var currentTickColour = ThemeColors.ash

        fun animateToggle() {
            delegate?.onDismiss()
            // Animates between the unchecked and the checked colours
            val startColour = currentColor
            // The direction comes from the border colour alone. Only an exact forest border tweens
            // back to ash, linen and ash. Any other value, including a colour partway through a
            // tween, heads to forest, ebony and ivory.
            val endColour = if (currentColor == ThemeColors.forest) ThemeColors.ash else ThemeColors.forest
            val startBackground = backgroundColour
            val endBackground = if (currentColor == ThemeColors.forest) ThemeColors.linen else ThemeColors.ebony
            val startTick = currentTickColour
            val endTick = if (currentColor == ThemeColors.forest) ThemeColors.ash else ThemeColors.ivory
            // Each step sets all three colours from the fraction f. Only currentColor has a setter
            // that invalidates, so that redraw also picks up the background and tick values.
            tween({ f ->
                currentColor = ArgbColor.Companion.interpolate(startColour, endColour, f)
                backgroundColour = ArgbColor.Companion.interpolate(startBackground, endBackground, f)
                currentTickColour = ArgbColor.Companion.interpolate(startTick, endTick, f)
            }, { 1f }, { 0f }, 0.2f, QuartEasings.quartInOut)
        }

        override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
            graphics.drawBorderedRoundRect(rect, currentColor, backgroundColour, 1f)
            graphics.drawLine(currentTickColour, 1f, tickPoints[0], tickPoints[1])
            graphics.drawLine(currentTickColour, 1f, tickPoints[2], tickPoints[3])
        }
    }
}
