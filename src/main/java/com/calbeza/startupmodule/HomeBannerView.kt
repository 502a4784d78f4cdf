/*
 * Builds a full-width, 44-high banner from a border child and a text child, both fed by the bound
 * stem's data. The banner and its border each register with App as observers in createChildren and
 * unregister on detach, so every scale change resizes them. A tap opens a members page built from
 * DataRegistry values, then calls the delegate's onWelcomeReset.
 */
package com.calbeza.startupmodule

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.data.toHostWithScheme
import com.calbeza.gen6.navigation.Navigator
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.StemTextView
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.sportsbook.App

// Tappable banner: a label drawn over a bordered rectangle that opens the members home page.
class HomeBannerView(context: Context) : ValidatedLayout(context), StemAware, DelegateOwner {

    private val borderView = BorderView(context)
    private val labelView = StemTextView(context)

    class BorderView(context: Context) : ValidatedLayout(context), StemAware {
        override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
            graphics.fillRoundRect(rect, ThemeColors.forest, 2f)
        }

        override fun createChildren() {
            markTransparent()
            height = 44f
            // The stem is read inside the callback, so data bound after createChildren takes
            // effect on the next scale notification; a stored value that is not numeric makes
            // toFloat throw.
            App.addObserver(this) { scale ->
                // Above the threshold the wide width is used, otherwise the narrow one.
                // Each value may be overridden by the bound stem's data.
                val alpha = stem?.let {
                    it.data?.getString(HashedValue.maxWidth)?.toFloat() ?: 744f
                } ?: 744f
                val beta = stem?.let {
                    it.data?.let { data -> HashedValue.heightOf(data) }?.toFloat() ?: 500f
                } ?: 500f
                val gamma = stem?.let {
                    it.data?.getString(HashedValue.minWidth)?.toFloat() ?: 285f
                } ?: 285f
                val width = when {
                    // alpha is the usableWidth threshold, beta the wide width and gamma the
                    // narrow one; with defaults, usableWidth 800 gives width 500 and 744 or less
                    // gives 285.
                    scale.usableWidth > alpha -> beta
                    else -> gamma
                }
                this.width = width
            }
        }

        override var stem: Stem? = null

        override fun onDetachedFromWindow() {
            App.removeObserver(this)
            super.onDetachedFromWindow()
        }
    }

    private fun resolveLabelTextFormat(): TextStyle {
        val fontSize      = stem?.data?.getString(HashedValue.fontSize)      ?: "18"
        val fontWeight    = stem?.data?.getString(HashedValue.fontWeight)    ?: "1"
        val colour        = stem?.data?.getString(HashedValue.color)         ?: "2b2b2b"
        val letterSpacing = stem?.data?.getString(HashedValue.letterSpacing) ?: "0"
        return PageTypeRegistry.textStyleOf(
            fontSize,
            fontWeight,
            colour,
            letterSpacing
        )
    }

    override fun createChildren() {
        percentWidth = WidthFraction.Full.value
        height = 44f
        labelView.stemAttributeName = HashedValue.text
        // This copies the current stem reference, so the banner's stem must be set before
        // createChildren runs for the label to see it.
        labelView.stem = stem
        App.addObserver(this) {
            labelView.width = it.usableWidth
            labelView.height = 44f
        }
        // The style is resolved once here, so stem data that changes later does not reach the
        // label.
        labelView.textFormat = resolveLabelTextFormat()
        // The border is appended before the label, and onLayoutRequested then aligns both children
        // to this view.
        appendChild(borderView)
        appendChild(labelView)
        tapHandler = {
            Navigator.navigateTo(
                "${DataRegistry.config.domain.toHostWithScheme().replace("www", "members")}/home/mainpage.asp?ibpid=2200&prd=1&platformid=${DataRegistry.user.platformId}&lng=${DataRegistry.userSettings.languageId}"
            )
            delegate.onWelcomeReset()
        }
    }

    override var stem: Stem? = null
    override lateinit var delegate: StartupCallbacks

    override fun onLayoutRequested() {
        alignOps.align(this, borderView)
        alignOps.align(this, labelView)
    }

    override fun onDetachedFromWindow() {
        // Removing the observer here balances the addObserver in createChildren, so the callback
        // stops resizing a detached view.
        App.removeObserver(this)
        super.onDetachedFromWindow()
    }
}
