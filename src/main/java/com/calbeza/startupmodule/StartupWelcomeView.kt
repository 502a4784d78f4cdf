/*
 * Builds a welcome row holding one button that either opens an installed app or opens its Play
 * Store listing, chosen by the package id in the bound stem's data. The stem setter moves this
 * view's delegate registration from the old stem to the new one. createChildren then picks a
 * visible child stem for the button, wires its tap action and registers an App observer that
 * resizes and aligns the button whenever the usable width changes; detaching removes that
 * observer. The two nested button classes have the same code: each styles itself from stem data,
 * starts transparent, builds an eased alpha tween and paints a rounded background.
 */
package com.calbeza.startupmodule

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.ui.Easings3
import com.calbeza.gen6.ui.AnimationGroup
import com.calbeza.gen6.ui.ArgbColor
import com.calbeza.gen6.ui.Bounds
import com.calbeza.gen6.ui.Easings
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.StemTextView
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.tween
import com.calbeza.sportsbook.App
import app.theme.ThemeColors

class StartupWelcomeView(context: Context) : ValidatedLayout(context), StemAware {

    private var currentStem: Stem? = null
    override var stem: Stem?
        get() = currentStem
        set(value) {
            // Assigning the same stem again returns here, so the delegate is not removed and
            // re-added.
            if (value == currentStem) return
            val oldValue = currentStem
            // The old stem drops this delegate before the new stem gains it, so this setter leaves
            // this view registered with at most one stem.
            if (oldValue != null) oldValue.removeDelegate(this)
            if (value != null) value.addDelegate(this)
            currentStem = value
        }


    /**
     * Holds the button that createChildren built, so the App observer can resize it later.
     */
    private var currentButton: StemTextView? = null

    override fun createChildren() {
        val stem = stem ?: return
        // At least two visible children are required, because index 0 styles the open button and
        // index 1 the install button; with fewer, nothing is built.
        if (stem.visibleChildren.size <= 1) return
        height = 45f
        // Without a package id the error is traced and the view keeps its 45 height with no
        // button.
        val packageId = HashedValue.packageIdOf(stem.data) ?: run {
            ErrorReporter.trace("No Package ID sent down for GetOrOpenButton in WelcomeScreen")
            return
        }

        // Installed apps get an open button, otherwise a link to the store listing
        if (PageTypeRegistry.isPackageInstalled(context, packageId)) {
            val button = OpenAppButton(context).also {
                currentButton = it
            }
            button.stem = stem.visibleChildren[0]
            appendChild(button)
            button.tapHandler = {
                context.packageManager.getLaunchIntentForPackage(packageId)?.apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }?.let {
                    context.startActivity(it)
                }
            }
        } else {
            val button = InstallButton(context).also {
                currentButton = it
            }
            button.stem = stem.visibleChildren[1]
            appendChild(button)
            button.tapHandler = {
                context.startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=$packageId")
                    ),
                    null
                )
            }
        }

        // Sizes the button from the usable width: for example, 390 gives 300x45 and 360 gives
        // 280x40. The button is then aligned within this view.
        App.addObserver(this) { width = App.usableWidth
            currentButton?.let {
                if (width >= 375f) {
                    it.height = 45f
                    it.width = 300f
                } else {
                    it.height = 40f
                    it.width = 280f
                }
                alignOps.align(this, it)
            }
        }
    }

    override fun onDetachedFromWindow() {
        // Pairs with the addObserver in createChildren.
        App.removeObserver(this)
        super.onDetachedFromWindow()
    }

    class InstallButton(context: Context) : StemTextView(context) {
        private var backgroundColor: ArgbColor = ThemeColors.verdant
        private var fadeFraction = 0.5f

        private var fadeAnimation: AnimationGroup? = null

        private var easing: (Float) -> Float = Easings3.easeOutCubic


        override fun onCreateChildren() {
            val stem = stem ?: return
            // The color string is read as base-16 and truncated to Int, so "FF00FF00" gives
            // 4278255360 and then -16711936 as ARGB. Missing or unparsable text falls back to
            // 6018991.
            backgroundColor =
                ArgbColor(
                    stem.data.getString(HashedValue.backgroundColor())?.toLongOrNull(16)?.toInt() ?: 6018991
                )
            // Each style field missing from the data falls back to its default string.
            textFormat = PageTypeRegistry.textStyleOf(
                stem.data.getString(HashedValue.fontSize()) ?: "15",
                stem.data.getString(HashedValue.fontWeight()) ?: "1",
                stem.data.getString(HashedValue.textColor()) ?: "333333",
                stem.data.getString(HashedValue.letterSpacing()) ?: "0",
            )
            text = stem.data.getString(HashedValue.label()) ?: ""

            // Text and format are set before the superclass builds its children.
            super.onCreateChildren()
        }

        override fun createChildren() {
            // Starts invisible. The tween moves alpha from 0 to 1 over fadeFraction after a 2.8
            // delay, eased by easeOutCubic.
            alpha = 0f
            markTransparent()
            super.createChildren()
            fadeAnimation = AnimationGroup(
                easing, fadeFraction,
                animations = *arrayOf(tween({ alpha = it }, { 0f }, { 1f }, fadeFraction, delay = 2.8f))
            )
        }

        override fun paintGraphics(rect: Bounds, graphics: ShapeRenderer) {
            graphics.apply {
                // Fills the whole bounds with a corner radius of 2.
                fillRoundRect(rect, backgroundColor, 2f)
            }
        }
    }

    class OpenAppButton(context: Context) : StemTextView(context) {
        private var backgroundColor: ArgbColor = ThemeColors.verdant
        private var fadeFraction = 0.5f
        private var fadeAnimation: AnimationGroup? = null
        private var easing: (Float) -> Float = Easings3.easeOutCubic

        override fun onCreateChildren() {
            val stem = stem ?: return
            backgroundColor =
                ArgbColor(
                    stem.data.getString(HashedValue.backgroundColor())?.toLongOrNull(16)?.toInt() ?: 6018991
                )
            textFormat = PageTypeRegistry.textStyleOf(
                stem.data.getString(HashedValue.fontSize()) ?: "15",
                stem.data.getString(HashedValue.fontWeight()) ?: "1",
                stem.data.getString(HashedValue.textColor()) ?: "333333",
                stem.data.getString(HashedValue.letterSpacing()) ?: "0",
            )
            text = stem.data.getString(HashedValue.label()) ?: ""

            super.onCreateChildren()
        }

        override fun createChildren() {
            alpha = 0f
            markTransparent()
            super.createChildren()
            fadeAnimation = AnimationGroup(
                easing, fadeFraction,
                animations = *arrayOf(tween({ alpha = it }, { 0f }, { 1f }, fadeFraction, delay = 2.8f))
            )
        }

        override fun paintGraphics(rect: Bounds, graphics: ShapeRenderer) {
            graphics.apply {
                fillRoundRect(rect, backgroundColor, 2f)
            }
        }
    }
}
