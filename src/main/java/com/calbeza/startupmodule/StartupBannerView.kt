/*
 * Builds a full-width title banner from stem data: the text is read once, while an app observer
 * sets the layout and text style on each update according to usable width. The title starts
 * transparent, and an animation group is built to fade it in and call notifyPather. Setting stem
 * moves the delegate registration between stems.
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

/**
 * Full-width banner of the stem's text, styled by usable width and faded in.
 */
class StartupBannerView(context: Context) : LayoutContainer(context), StemAware {

    override var stem: Stem? = null
        set(value) {
            // Reassigning the same stem returns early, so the view is never added twice as a
            // delegate of one stem.
            if (value == field) return
            // Moves the subscription from the previous stem to the new one.
            field?.removeDelegate(this)
            value?.addDelegate(this)
            field = value
        }

    private val titleText = FitTextView(context)

    private var animator: AnimationGroup? = null

    /**
     * Passed as the group's starting progress and reused as the delay of both tweens.
     */
    private val initialProgress = 0.5f

    private val progressMapper: (Float) -> Float = Easings3.easeOutCubic

    override fun createChildren() {
        // Without a stem, no children, observer or animation are created.
        val stem = stem ?: return

        percentWidth = WidthFraction.Full.value

        // Reruns on every app update; usable width selects padding and text style, with top
        // padding only above 375.
        App.addObserver(this) { app ->

            titleText.percentWidth = WidthFraction.Full.value

            // These are declared inside the observer, so each update restarts from these defaults,
            // and a stem value replaces each one only when present.
            var size = "25"
            var weight = "1"
            var color = "ffffff"
            var spacing = "0"
            if (app.usableWidth > 375f) {
                layout = horizontalLayout(verticalGap = 5f, verticalMargin = 10f)

                stem.data.getString(HashedValue.sizeKey())?.let { size = it }
                stem.data.getString(HashedValue.weightKey())?.let { weight = it }
                stem.data.getString(HashedValue.colorKey())?.let { color = it }
                stem.data.getString(HashedValue.spacingKey())?.let { spacing = it }
                titleText.textFormat = PageTypeRegistry.textStyleOf(size, weight, color, spacing)
            } else if (app.usableWidth == 375f) {
                layout = horizontalLayout(verticalMargin = 10.0f)

                stem.data.getString(HashedValue.sizeKey())?.let { size = it }
                stem.data.getString(HashedValue.weightKey())?.let { weight = it }
                stem.data.getString(HashedValue.colorKey())?.let { color = it }
                stem.data.getString(HashedValue.spacingKey())?.let { spacing = it }
                titleText.textFormat = PageTypeRegistry.textStyleOf(size, weight, color, spacing)
            } else {
                layout = horizontalLayout(verticalMargin = 5.0f)

                val attrs = stem.data
                // Narrow widths prefer the fallback size, then the regular size, then 20: with
                // only a size of 18 stored the text uses 18, and with a fallback of 16 it uses 16.
                val size = attrs.getString(HashedValue.fallbackSizeKey())
                    ?: attrs.getString(HashedValue.sizeKey())
                    ?: "20"
                val weight = attrs.getString(HashedValue.weightKey()) ?: "1"
                val color = attrs.getString(HashedValue.colorKey()) ?: "ffffff"
                val spacing = attrs.getString(HashedValue.spacingKey()) ?: "0"
                titleText.textFormat = PageTypeRegistry.textStyleOf(size, weight, color, spacing)
            }
        }

        titleText.alpha = 0.0f
        titleText.autoSizeToTextHeight = true
        // Read once here rather than in the observer; a missing value gives empty text.
        titleText.text = stem.data.getString(HashedValue.textKey()) ?: ""
        appendChild(titleText)

        // Both tweens start after the initialProgress delay and write the title's alpha; the first
        // holds it at 0 for 1.0 and then calls notifyPather, and the second raises it from 0 to 1
        // over 2.0.
        animator = AnimationGroup(
            progressMapper, initialProgress,

            animations = *arrayOf(
                tween(
                    { alpha -> titleText.alpha = alpha }, { 0f }, { 0f }, delay = initialProgress,
                    duration = 1.0f
                ).onComplete {
                    notifyPather()
                },

                tween(
                    { alpha -> titleText.alpha = alpha }, { 0f }, { 1f }, delay = initialProgress,
                    duration = 2.0f
                )
            )
        )
    }

    override fun onDetachedFromWindow() {
        // Drops the observer registered in createChildren, so it no longer restyles the detached
        // view.
        App.removeObserver(this)
        super.onDetachedFromWindow()
    }
}
