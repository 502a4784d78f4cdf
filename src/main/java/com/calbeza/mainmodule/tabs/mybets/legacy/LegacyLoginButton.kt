package com.calbeza.mainmodule.tabs.mybets.legacy

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.Bounds
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TapEvent
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.util.ModuleName
import com.calbeza.mainmodule.tabs.mybets.TapDelegate

/**
 * Login button with a rounded rect background.
 * @param context The application context.
 */
class LegacyLoginButton(context: Context) : ValidatedLayout(context) {
    /** The delegate for tap events. */
    var delegate: TapDelegate? = null

    /** The textual content. */
    private val label = ContextualView(context)

    /** The rect representing the background. */
    private val bounds = Bounds()

    /** @inheritDoc */
    override var tapHandler: ((TapEvent) -> Unit)? = { delegate?.onLoginTapped() }

    /**
     * Creates the text before the frame is built up.
     */
    override fun createChildren() {
        // The size is fixed before layout, and the parent only centres the button horizontally.
        width = 180f
        height = 41f

        label.textFormat = TextStyle(Typeface.DEFAULT, 15f, ThemeColors.verdant, Gravity.Center, lineSpacing = 1.2f)
        label.onChanged("login", ModuleName.MainModule)
        label.autoSizeToTextHeight = true

        appendChild(label)
    }

    /**
     * Paints the background of the container.
     * @param rect the rect of the container
     * @param graphics the graphics to paint with.
     */
    override fun paintGraphics(rect: Bounds, graphics: ShapeRenderer) {
        // bounds is kept in updateFrame rather than taken from rect.
        graphics.drawRoundRectWithBorder(bounds, ThemeColors.transparent, ThemeColors.tan, 1f, 2f)
    }

    /** @inheritdoc */
    override fun updateFrame() {
        super.updateFrame()
        // The rounded rect stops 1f short of the bottom. A height of 41 gives a rect from 0 to 40.
        bounds.setBounds(0f, 0f, width, height - 1)
    }

    /**
     * Positions the child objects.
     */
    override fun onLayoutRequested() {
        label.width = width
        // The label is centred vertically. For example, height 41 and text height 17 give y = 12.
        label.y = (height - label.formatter.height) / 2
    }
}
