/*
 * Shows a single dismiss button only when the stem carries a package ID and PageTypeRegistry
 * reports that package as not installed. Otherwise the view adds no child and registers no
 * observer. When shown, the view starts fully transparent. Each width update from App resizes the
 * view and the button and then re-aligns them. An AnimationGroup is built whose tween raises alpha
 * from 0 to 1. Tapping either the view or its button calls onWelcomeHidden on the weakly held
 * delegate.
 */
package com.calbeza.startupmodule

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.ui.AnimationGroup
import com.calbeza.gen6.ui.ArgbColor
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.Bounds
import com.calbeza.gen6.ui.Easings3
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.StemTextView
import com.calbeza.gen6.ui.TapEvent
import com.calbeza.gen6.ui.tween
import com.calbeza.sportsbook.App
import java.lang.ref.WeakReference

class WelcomeScreen(context: Context) : ValidatedLayout(context), StemAware {
    /**
     * Held weakly, so this view does not keep its callbacks alive; if the referent is gone, taps
     * call nothing.
     */
    var delegate: WeakReference<StartupCallbacks>? = null
    private var animation: AnimationGroup? = null
    /**
     * The same value is passed to AnimationGroup and used as the tween's delay.
     */
    private var fraction: Float = 0.5f
    private var curve: (Float) -> Float = Easings3.easeOutCubic
    private var dismissButton = DismissButton(context)

    override var tapHandler: ((TapEvent) -> Unit)? = {
        delegate?.get()?.onWelcomeHidden()
    }

    override var stem: Stem? = null
        set(value) {
            if (value == field) {
                return
            }

            field?.removeDelegate(this)

            value?.addDelegate(this)
            field = value
        }

    override fun createChildren() {
        val stem = this.stem ?: return
        val packageId = HashedValue.getPackageId(stem.data)

        // A missing ID is reported through ErrorReporter and leaves the view at its default size
        // with no children.
        if (packageId == null) {
            ErrorReporter.trace("No Package ID sent down for DismissButton in WelcomeScreen")
            return
        }

        // Nothing to show when the package is already installed
        if (PageTypeRegistry.isPackageInstalled(context, packageId)) {
            return
        }

        height = 45.0f
        // The tween set up at the end of this method is what raises the alpha back to 1.
        setAlpha(0.0f)
        // The button is given the same stem, so it reads its text and colours from the same data.
        dismissButton.stem = stem
        appendChild(dismissButton)
        dismissButton.tapHandler = {
            delegate?.get()?.onWelcomeHidden()
        }

        App.addObserver(this) {
            width = it.usableWidth

            // For example, a usable width of 400 gives a 45-tall view with a 300-wide button, and
            // a width of 360 gives 40 and 280.
            if (width >= 375) {
                height = 45.0f
                dismissButton.height = 45.0f
                dismissButton.width = 300.0f
            } else {
                height = 40.0f
                dismissButton.height = 40.0f
                dismissButton.width = 280.0f
            }

            // Alignment runs after the new sizes are set, so it uses the current width and height.
            ValidatedLayout.alignOps.align(this, dismissButton)
        }

        // Uses easeOutCubic, with the fade delayed by 0.5 and lasting 2.8.
        animation = AnimationGroup(
            curve,
            fraction,
            animations = *arrayOf(tween({ setAlpha(it) }, { 0.0f }, { 1.0f }, delay = fraction, duration = 2.8f))
        )
    }

    override fun onDetachedFromWindow() {
        App.removeObserver(this)
        super.onDetachedFromWindow()
    }

    /**
     * Text button styled from stem data and drawn as a rounded rectangle; only the fill comes from
     * the data, while the outline stays ThemeColors.ebony.
     */
    class DismissButton(context: Context) : StemTextView(context) {
        private var outlineStyle: ArgbColor = ThemeColors.ebony
        private var fillStyle: ArgbColor = ThemeColors.tan

        override fun onCreateChildren() {
            val stem = this.stem ?: return
            val attributes = stem.data
            // The colour string is parsed as base-16 into a Long and then an Int; for example,
            // "1A2B3C" gives 0x1A2B3C. A missing or unparseable value uses the built-in default.
            fillStyle = ArgbColor(attributes.getString(HashedValue.colorKey())?.toLongOrNull(16)?.toInt() ?: 0x5BD7AF)

            // Each missing attribute falls back to a fixed string before all four are passed to
            // textStyleOf.
            val size = attributes.getString(HashedValue.sizeKey()) ?: "15"
            val weight = attributes.getString(HashedValue.weightKey()) ?: "1"
            val textColor = attributes.getString(HashedValue.textColorKey()) ?: "26ffbe"
            val align = attributes.getString(HashedValue.alignKey()) ?: "0"

            textFormat = PageTypeRegistry.textStyleOf(size, weight, textColor, align)
            markTransparent()
            text = attributes.getString(HashedValue.textKey()) ?: ""
            onLayoutRequested()
            // The superclass step runs last, after format and text are in place.
            super.onCreateChildren()
        }

        override fun paintGraphics(rect: Bounds, graphics: ShapeRenderer) {
            // The whole bounds are filled with fillStyle and outlined with outlineStyle.
            graphics.drawRoundRectWithBorder(rect, outlineStyle, fillStyle, 1.0f, 2.0f)
        }
    }
}
