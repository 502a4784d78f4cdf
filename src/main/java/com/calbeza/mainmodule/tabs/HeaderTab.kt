/*
 * Fills a header area with the background colour and holds one bold, left-aligned text child,
 * keeping the header's height in step with the app's top inset. createChildren styles and appends
 * the text, then registers an App observer that sets height to 56 plus the inset and moves the
 * text down by the inset. detach removes that observer. onResize and the observer both write
 * height, so whichever runs last decides it.
 */
package com.calbeza.mainmodule.tabs

import android.content.Context
import android.graphics.Typeface
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.sportsbook.App
import app.theme.ThemeColors

/**
 * Added to the height passed to onResize; for example, 100 gives a header 180 high.
 */
const val EXPANDED_HEADER_PADDING = 80f

open class HeaderTab(context: Context): BaseTab(context) {

    val headerText = ContextualView(context)
    private val headerHeight = 56f

    private val headerPaddingLeft = 12f

    private companion object {
        val HEADER_TEXT_STYLE = TextStyle(Typeface.DEFAULT_BOLD, 24f, ThemeColors.ivory, Gravity.Left)
    }

    final override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRect(rect, ThemeColors.background)
    }

    override fun createChildren() {
        with(headerText) {
            textFormat = HEADER_TEXT_STYLE
            paddingLeft = headerPaddingLeft
            autoSizeToTextWidth = true
            height = headerHeight
            this@HeaderTab.appendChild(this)
        }

        App.addObserver(this) {
            height = headerHeight + it.topInset
            headerText.y = it.topInset
        }
    }

    /**
     * Sets height from newHeight, so repeated calls don't add up.
     */
    final override fun onResize(newHeight: Float) {
        height = newHeight + EXPANDED_HEADER_PADDING
        markLayoutDirty()
    }

    final override fun detach() {
        super.detach()
        App.removeObserver(this)
    }

    /**
     * Resets the label height to 56 on each layout pass and leaves its width to auto-sizing.
     */
    final override fun onLayoutRequested() {
        headerText.height = headerHeight
    }

}
