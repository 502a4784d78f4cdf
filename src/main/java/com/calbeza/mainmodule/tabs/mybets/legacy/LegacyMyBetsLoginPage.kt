package com.calbeza.mainmodule.tabs.mybets.legacy

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.ui.AttributedTextView
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.Bounds
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.util.ModuleName
import com.calbeza.mainmodule.tabs.mybets.DelegateTab
import com.calbeza.mainmodule.tabs.mybets.LoginListener

/**
 * Login prompt page (MyBets).
 * @param context The context.
 */
class LegacyMyBetsLoginPage(context: Context) : DelegateTab(context) {
    /** @inheritDoc */
    override var delegate: LoginListener? = null

    /** Instruction to prompt the user to login. */
    private val title = AttributedTextView(context)

    /** Route to login page button. */
    private val loginButton = LegacyLoginButton(context)

    /** The box rect. */
    private val backgroundRect = Bounds()

    /** The start point of the edge line. */
    private val topEdge = Point2(0f, 41f)

    /** The end point of the edge line. */
    private val bottomEdge = Point2(0f, 42f)

    /**
     * Creates the children.
     */
    override fun createChildren() {
        title.textFormat = TextStyle(Typeface.DEFAULT, 18f, ThemeColors.silver, Gravity.Center, lineSpacing = 1.6f)
        title.onChanged("mybetspleaselogin", ModuleName.MainModule)
        // With auto-sizing, formatter.height in onLayoutRequested follows the resolved text.
        title.autoSizeToTextHeight = true

        // Button taps come back to onLoginTapped here and are passed on to delegate.
        loginButton.delegate = this
        loginButton.contentDescription = "mbvlb"

        appendChild(title)
        appendChild(loginButton)
    }

    /**
     * Handles layout updates.
     */
    override fun onLayoutRequested() {
        title.width = width
        ValidatedLayout.alignOps.align(this, title)
        ValidatedLayout.alignOps.align(this, loginButton)
        // The title is centred in the area below the 42f top band. For example, height 500 and
        // text height 40 give (458 / 2) - 20 = 209.
        title.y = ((height - 42) / 2f) - (title.formatter.height / 2)
        // The button top sits a fixed 68f below the title top.
        loginButton.y = title.y + 68f
    }

    /**
     * Paints the backgrounds and box.
     * @param rect The bounds rect.
     * @param graphics The graphics renderer.
     */
    override fun paintGraphics(rect: Bounds, graphics: ShapeRenderer) {
        graphics.fillRect(rect, ThemeColors.dusk)
        graphics.fillRect(backgroundRect, ThemeColors.iron)
        graphics.drawLine(ThemeColors.moss, 2f, topEdge, bottomEdge)
    }

    /** @inheritDoc */
    override fun onLoginTapped() {
        // With no delegate set, the tap is ignored.
        delegate?.onLoginRequested()
    }

    /** @inheritDoc */
    override fun updateFrame() {
        super.updateFrame()
        // The band is refreshed here so it tracks width changes. The edge line runs from (0, 41)
        // to (width, 42), just under it.
        backgroundRect.setBounds(0f, 0f, width, 41f)
        bottomEdge.x = width
    }
}
