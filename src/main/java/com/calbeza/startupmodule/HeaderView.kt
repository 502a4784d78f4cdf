/*
 * Draws a fixed-height header: an ebony-filled band whose logo bitmap is picked by screen width
 * and centred in the 50 units below the top inset. Sizing happens in an App observer registered
 * when layout is requested and removed on detach.
 */
package com.calbeza.startupmodule

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.BitmapView
import com.calbeza.gen6.ui.Bounds
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.sportsbook.App

/**
 * Header displaying the logo centered on an ebony background.
 *
 * The header is 50 units tall below the top inset.
 */
class HeaderView(
    context: Context
) : ValidatedLayout(context), StemAware {

    private val logoView = BitmapView(context)

    override var stem: Stem? = null

    override fun createChildren() {
        includeInLayout = false

        appendChild(logoView)
    }

    override fun onLayoutRequested() {
        App.addObserver(this) {
            height = it.topInset + 50f
            width = it.screenWidth

            // Screens 375 units or wider get the full logo; for example, a width of 360 falls back
            // to the small one.
            logoView.name = if (it.screenWidth >= 375f) {
                "headermodule/logo.png"
            } else {
                "headermodule/logo_small.png"
            }

            logoView.width = logoView.naturalWidth
            logoView.height = logoView.naturalHeight

            logoView.x = width / 2f - logoView.width / 2f
            // Centres the logo vertically in the band: a topInset of 20 and a logo height of 30
            // give y = 20 + 10 = 30.
            logoView.y = it.topInset + (50f - logoView.height) / 2f
        }
    }

    override fun paintGraphics(rect: Bounds, graphics: ShapeRenderer) {
        graphics.fillRect(rect, ThemeColors.ebony)
    }

    override fun onDetachedFromWindow() {
        App.removeObserver(this)
        super.onDetachedFromWindow()
    }
}
