/*
 * Shows one tappable label built from a Stem's data. When children are created, the view fixes its
 * height, adds a BannerLabel, forwards taps to the weakly held StartupCallbacks, and registers an
 * App observer that resizes and re-centers the label; the observer is removed on detach.
 * BannerLabel takes its fill color, font settings and text from the stem, paints a rounded fill
 * and starts hidden, with a fade-in group prepared.
 */
package com.calbeza.startupmodule

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.Easings3
import com.calbeza.gen6.ui.AnimationGroup
import com.calbeza.gen6.ui.ArgbColor
import com.calbeza.gen6.ui.Easings
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.StemTextView
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.tween
import com.calbeza.sportsbook.App
import java.lang.ref.WeakReference

class StemBannerView(context: Context) : ValidatedLayout(context), StemAware {

    override var stem: Stem? = null
        set(value) {
            // Skips identical stems; otherwise unregisters from the old stem before registering
            // with the new one, so only the current stem keeps this view as a delegate.
            if (value == field) return
            field?.removeDelegate(this)
            value?.addDelegate(this)
            field = value
        }

    override fun onDetachedFromWindow() {
        App.removeObserver(this)
        super.onDetachedFromWindow()
    }

    private val label = BannerLabel(context)
    var delegate: WeakReference<StartupCallbacks>? = null

    override fun createChildren() {
        // Without a stem, no label is added and no observer is registered.
        val stem = stem ?: return
        height = 45f
        label.stem = stem
        appendChild(label)

        // Tapping does nothing if no callbacks are set or the referenced object has been
        // collected.
        label.tapHandler = { delegate?.get()?.onWelcomeShown() }

        App.addObserver(this) {
            width = it.usableWidth

            // Narrow screens get a smaller label
            if (width >= 375f) {
                // With a usable width of 360, for example, the else branch gives a 280 by 40
                // label.
                label.height = 45f
                label.width = 300f
            } else {
                label.height = 40f
                label.width = 280f
            }

            alignOps.align(this, label)
        }
    }

    class BannerLabel(context: Context) : StemTextView(context) {
        private var fillColor = ThemeColors.verdant
        private var alphaInterpolator: (Float) -> Float = Easings3.easeOutCubic
        private var startAlpha = 0.5f
        private var fadeAnimation: AnimationGroup? = null

        override fun onCreateChildren() {
            val stem = stem ?: return

            val hexStr = stem.data.getString(HashedValue.backgroundColorKey)
            // A missing or non-hex value falls back to the built-in default color.
            fillColor = ArgbColor(hexStr?.toLongOrNull(16)?.toInt() ?: 6018991)

            // Each missing style value falls back to a default string before the text style is
            // built.
            val size = stem.data.getString(HashedValue.fontSizeKey) ?: "15"
            val weight = stem.data.getString(HashedValue.fontWeightKey) ?: "1"
            val textColor = stem.data.getString(HashedValue.textColorKey) ?: "333333"
            val spacing = stem.data.getString(HashedValue.letterSpacingKey) ?: "0"

            textFormat = PageTypeRegistry.textStyleOf(size, weight, textColor, spacing)
            text = stem.data.getString(HashedValue.textKey) ?: ""
            super.onCreateChildren()
        }

        override fun createChildren() {
            // Hidden before setup, so the label stays invisible until the fade raises alpha.
            alpha = 0f
            markTransparent()
            super.createChildren()

            // The fade reuses startAlpha (0.5) as its duration and tweens alpha from 0 to 1 after
            // a 2.8 delay.
            fadeAnimation = AnimationGroup(
                ease = alphaInterpolator,
                duration = startAlpha,
                animations = *arrayOf(
                    tween({ alpha = it }, { 0f }, { 1f }, startAlpha, delay = 2.8f)
                )
            )
        }

        override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
            graphics.fillRoundRect(rect, fillColor, 2f)
        }
    }
}
