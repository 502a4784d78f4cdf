/*
 * Shows a logo bitmap that spans the usable app width, with padding picked from the screen width,
 * and prepares a fade-in for it. The App observer block recomputes width, padding and layout each
 * time it fires, so the observer is removed on detach. The logo starts at alpha 0 until
 * logoAnimation runs.
 */
package com.calbeza.startupmodule

import android.content.Context
import com.calbeza.gen6.ui.AnimationGroup
import com.calbeza.gen6.ui.BitmapView
import com.calbeza.gen6.ui.Easings3
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.afterLayout
import com.calbeza.gen6.ui.tween
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.sportsbook.App

class LogoView(context: Context): LayoutContainer(context) {

    private val logoView = BitmapView(context)
    private lateinit var logoAnimation: AnimationGroup

    private var startAlpha = .5f
    private var alphaEase = Easings3.easeOutCubic

    override fun createChildren() {
        App.addObserver(this) {
            width = it.usableWidth

            val topPadding: Float
            val bottomPadding: Float
            // A width above 375 gets a top padding of 70 plus the top inset and a bottom padding
            // of 70. A width of exactly 375 gets 20 plus the inset on top and 20 below. Narrower
            // widths get 20 and 10 with no inset, so a width of 320 gives a top padding of 20.
            if (width > 375f) {
                topPadding = 70f + App.topInset
                bottomPadding = 70f
            } else if (width == 375f) {
                topPadding = 20f + App.topInset
                bottomPadding = 20f
            } else {
                topPadding = 20f
                bottomPadding = 10f
            }

            layout = afterLayout(verticalLayout(top = topPadding, bottom = bottomPadding)) {
                ValidatedLayout.alignOps.align(this@LogoView, logoView)
            }
        }

        logoView.name = "startupmodule/bet365_logo.png"
        logoView.resizeBitmap(44f, 106f)
        appendChild(logoView)

        logoView.alpha = 0f
        logoAnimation = AnimationGroup(alphaEase, startAlpha, animations = *arrayOf(tween(
            { logoView.alpha = it }, { 0f }, { 1f }, startAlpha, delay = 2f
        )))
    }

    override fun onDetachedFromWindow() {
        App.removeObserver(this)
        super.onDetachedFromWindow()
    }
}
