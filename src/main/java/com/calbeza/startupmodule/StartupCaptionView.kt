/*
 * Shows one line of text from a stem's data, with a font style chosen by screen width. Setting
 * stem moves this view's delegate registration to the new stem. createChildren needs stem set
 * first: it adds the label at zero alpha, stores an alpha animation group in animator, and
 * registers an App observer that restyles the label on each call until detach.
 */
package com.calbeza.startupmodule

import android.content.Context
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.AnimationGroup
import com.calbeza.gen6.ui.Easings3
import com.calbeza.gen6.ui.FitTextView
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.horizontalLayout
import com.calbeza.gen6.ui.tween
import com.calbeza.sportsbook.App

class StartupCaptionView(context: Context) : LayoutContainer(context), StemAware {

    private val textView = FitTextView(context)
    private val startValue = 0.5f
    override var stem: Stem? = null
        set(value) {
            // Returning early for an equal stem stops the same delegate from being removed and
            // added again.
            if (value == field) return
            field?.removeDelegate(this)
            value?.addDelegate(this)
            field = value
        }
    private var animator: AnimationGroup? = null
    private var easing: (Float) -> Float = Easings3.easeOutCubic

    override fun createChildren() {
        // Without a stem nothing is built and no observer is added. Later observer calls keep
        // reading this captured stem, even if stem changes.
        val currentStem = stem ?: return

        percentWidth = WidthFraction.Full.value

        textView.percentWidth = WidthFraction.Full.value

        App.addObserver(this) { insets ->
            // Wider screens use the regular font size; narrower ones prefer the small size when set
            if (insets.usableWidth > 375f) {
                layout = horizontalLayout(spacing = 1f, verticalGap = 3f)
                textView.textFormat = PageTypeRegistry.textStyleOf(currentStem.data.getString(HashedValue.fontSize()) ?: "18", currentStem.data.getString(HashedValue.fontWeight()) ?: "1", currentStem.data.getString(HashedValue.fontColour()) ?: "ffffff", currentStem.data.getString(HashedValue.letterSpacing()) ?: "0")
            } else {
                layout = horizontalLayout(verticalGap = 3f)
                // Example: a usableWidth of 375 is not above 375, so this branch runs. With
                // neither smallFontSize nor fontSize stored, the size falls back to 16, against 18
                // on wider screens.
                val fontSize = currentStem.data.getString(HashedValue.smallFontSize()) ?: currentStem.data.getString(HashedValue.fontSize()) ?: "16"
                textView.textFormat = PageTypeRegistry.textStyleOf(fontSize, currentStem.data.getString(HashedValue.fontWeight()) ?: "1", currentStem.data.getString(HashedValue.fontColour()) ?: "ffffff", currentStem.data.getString(HashedValue.letterSpacing()) ?: "0")
            }
        }

        // The label stays hidden until something raises alpha, such as the tween below.
        textView.alpha = 0f
        textView.autoSizeToTextHeight = true
        textView.text = currentStem.data.getString(HashedValue.text()) ?: ""
        appendChild(textView)

        // Fades the text in from transparent to opaque
        animator = AnimationGroup(easing, startValue,
            animations = *arrayOf(tween( { textView.alpha = it }, { 0f }, { 1f }, startValue, delay = 2.0f)))

    }

    override fun onDetachedFromWindow() {
        // Unregisters the observer added in createChildren, so App no longer calls into a detached
        // view.
        App.removeObserver(this)
        super.onDetachedFromWindow()
    }
}
