/*
 * Lays out the members menu's top bar: an alerts item aligned by alignOps, and a clear-all text
 * button and a close icon at the right edge, above a 2-unit line along the bottom. Taps on the two
 * buttons go to the MembersMenuListener2 delegate, and clear-all also fades itself out. The styles
 * companion holds lazily built text styles.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.tween
import com.calbeza.gen6.util.ModuleName

class MembersMenuBar(context : Context, private var delegate: MembersMenuListener2) : ValidatedLayout(context) {

    private val alertsItem = EventAlertsItem(context)
    private val closeButton = CrossIcon(context)
    internal val clearAllButton = ContextualView(context)

    private val origin = Point2(0f,0f)
    private val size = Point2(0f, 0f)


    override fun onLayoutRequested() {
        // Runs the button's own layout first so the width read below is current.
        clearAllButton.onLayoutRequested()
        clearAllButton.x = alertsItem.y + 20f
        closeButton.x = width - closeButton.width

        // Places clear-all just left of the close icon: a bar width of 400, a close width of 45
        // and a clear-all width of 80 give x = 275.
        clearAllButton.x = width - clearAllButton.width - closeButton.width

        alignOps.align(this,alertsItem)
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        // origin keeps its x at 0, so the line runs along the bottom edge from left to right.
        origin.y = rect.height()
        size.x = rect.width()
        size.y = rect.height()

        graphics.drawLine(color = ThemeColors.pewter, width = 2f, from = origin, to = size)
    }

    override fun createChildren() {
        markTransparent()
        height = 45f

        clearAllButton.apply {
            height = this@MembersMenuBar.height
            onChanged("clearall", ModuleName.MembersMenuModule)
            autoSizeToTextWidth = true
            textFormat = styles.regularStyle
        }

        closeButton.apply {
            height = this@MembersMenuBar.height
            tapHandler = {
                delegate.onClose()
            }
        }

        // The delegate is told first; then tween reads the button's current alpha and moves it to
        // 0.
        clearAllButton.tapHandler = {
            delegate.onClearAll()
            tween({ alpha -> clearAllButton.alpha = alpha }, { clearAllButton.alpha }, { 0f }, 0.2f)
        }


        appendChild(alertsItem)
        appendChild(clearAllButton)
        appendChild(closeButton)
    }

    /**
     * Each style is built on first access and then shared; clearAllButton reaches regularStyle
     * through the companion's name.
     */
    companion object styles{
        val smallBoldStyle by lazy {
            TextStyle(typeface = Typeface.DEFAULT_BOLD, fontSize = 10f, color = ThemeColors.ivory,alignment = Gravity.Center)
        }
        val largeBoldStyle by lazy {
            TextStyle(typeface = Typeface.DEFAULT_BOLD, fontSize = 15f, color = ThemeColors.gunmetal,alignment =  Gravity.Center)
        }
        val regularStyle by lazy {
            TextStyle(typeface = Typeface.DEFAULT, fontSize = 12f, color = ThemeColors.storm, alignment = Gravity.Center)
        }
        val boldLeftStyle by lazy {
            TextStyle(typeface = Typeface.DEFAULT_BOLD, fontSize = 12f, color = ThemeColors.dusk, alignment = Gravity.Left)
        }
        }
}
