/*
 * Shows a stem's text as a large label whose style follows screen width. Setting stem moves this
 * view's delegate registration to the new stem. createChildren needs stem set first: it adds the
 * label and registers an App observer that restyles it on each call. Depending on needsAnimation,
 * it then either shows the label at once or stores an alpha animation group. Detaching removes the
 * observer.
 */
package com.calbeza.startupmodule

import android.content.Context
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.AnimationGroup
import com.calbeza.gen6.ui.Easings3
import com.calbeza.gen6.ui.LabelView
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.horizontalLayout
import com.calbeza.gen6.ui.tween
import com.calbeza.sportsbook.App

class StartupTextView(context: Context) : LayoutContainer(context), StemAware {

    private val textView = LabelView(context)
    private val startValue = 0.5f
    override var stem: Stem? = null
        set(value) {
            // An equal stem returns early, so its delegate is not removed and re-added.
            if (value == field) return
            field?.removeDelegate(this)
            value?.addDelegate(this)
            field = value
        }
    private var animator: AnimationGroup? = null
    private var easing: (Float) -> Float = Easings3.easeOutCubic

    /**
     * Only createChildren reads this, so it must be set to false before children are created to
     * skip the fade.
     */
    var needsAnimation = true

    override fun createChildren() {
        // With no stem the view stays empty and unobserved. Observer calls keep using this
        // captured stem.
        val currentStem = stem ?: return

        percentWidth = WidthFraction.Full.value

        textView.percentWidth = WidthFraction.Full.value

        // Layout and text format are set inside this observer, not directly, because they depend
        // on usableWidth.
        App.addObserver(this) { insets ->
            // Wider screens use the regular font size; narrower ones prefer the small size when set
            if (insets.usableWidth > 375f) {
                layout = horizontalLayout(spacing = 1f)
                textView.textFormat = PageTypeRegistry.textStyleOf(currentStem.data.getString(HashedValue.fontSize()) ?: "40", currentStem.data.getString(HashedValue.fontWeight()) ?: "1", currentStem.data.getString(HashedValue.fontColour()) ?: "ffffff", currentStem.data.getString(HashedValue.letterSpacing()) ?: "0")
            } else {
                layout = horizontalLayout()
                // Example: at usableWidth 320, with smallFontSize unset and fontSize "36", the
                // label uses 36. With both unset it uses 30, against 40 on wide screens.
                val fontSize = currentStem.data.getString(HashedValue.smallFontSize()) ?: currentStem.data.getString(HashedValue.fontSize()) ?: "30"
                textView.textFormat = PageTypeRegistry.textStyleOf(fontSize, currentStem.data.getString(HashedValue.fontWeight()) ?: "1", currentStem.data.getString(HashedValue.fontColour()) ?: "ffffff", currentStem.data.getString(HashedValue.letterSpacing()) ?: "0")
            }
        }

        textView.alpha = 0f
        textView.autoSizeToTextHeight = true
        // Missing text gives an empty label rather than null.
        textView.text = currentStem.data.getString(HashedValue.text()) ?: ""
        appendChild(textView)

        // This path makes the label fully opaque straight away and leaves animator null.
        if (!needsAnimation) {
            textView.alpha = 1f
            return
        }

        // Fades the text in from transparent to opaque
        animator = AnimationGroup(easing, startValue,
            animations = *arrayOf(tween( { textView.alpha = it }, { 0f }, { 1f }, startValue, delay = 2.0f)))

    }
    override fun onDetachedFromWindow() {
        // Stops App callbacks once the view is detached.
        App.removeObserver(this)
        super.onDetachedFromWindow()
    }
}
