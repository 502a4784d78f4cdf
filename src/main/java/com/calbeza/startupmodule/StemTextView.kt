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
 * A [LayoutContainer] holding a [FitTextView] whose text and text format are
 * read from fixed attributes of its stem.
 *
 * Contract:
 *   - The label sizes its height to its text.
 *   - Width is set to [WidthFraction.Full] (`setPercentWidth`).
 *   - The label starts hidden; a fade-in animation for it is built in
 *     [createChildren].
 *
 * @param context Android context.
 */
class StemTextView(context: Context) : LayoutContainer(context), StemAware {

    /** Fade-in animation for the label */
    private lateinit var animator: AnimationGroup

    /** The data model; this view registers itself as a delegate of the current stem */
    override var stem: Stem? = null
        set(value) {
            // Assigning the current stem again must not remove and re-add the same delegate.
            if (value == field) return
            // The old stem is unhooked before the new one is hooked, so this view is never a
            // delegate of both.
            field?.removeDelegate(this)
            value?.addDelegate(this)
            field = value
        }

    private var animationProgress: Float = 0.5f
    private var progressCurve: (Float) -> Float = Easings3.easeOutCubic

    /** Fit-text label */
    private val label = FitTextView(context)

    /**
     * With no stem the label keeps no text format and no text.
     */
    override fun onCreateChildren() {
        val s = stem ?: return

        // Missing attributes fall back to size "11", letter "0", colour "fafafa" and shadow "0".
        label.textFormat = PageTypeRegistry.textStyleOf(
            s.data.getString(HashedValue.textSize)   ?: "11",
            s.data.getString(HashedValue.textLetter) ?: "0",
            s.data.getString(HashedValue.textColor)  ?: "fafafa",
            s.data.getString(HashedValue.textShadow) ?: "0",
        )

        label.text = s.data.getString(HashedValue.text) ?: ""
    }

    override fun createChildren() {
        percentWidth = WidthFraction.Full.value
        label.percentWidth = WidthFraction.Full.value
        // Both branches set padding 5 and vScale 2.
        App.addObserver(this) {
            if (it.usableWidth > 375f) {
                layout = horizontalLayout(
                    horizontalMargin = 5f,
                    verticalGap = 2f
                )
            } else {
                layout = horizontalLayout(
                    horizontalMargin = 5f,
                    verticalGap = 2f
                )
            }
        }
        // Hidden until the animator below is run; it is only built here, not started.
        label.alpha = 0f
        label.autoSizeToTextHeight = true
        appendChild(label)
        // The group and its single tween both take animationProgress, 0.5, as duration; the group
        // easing is easeOutCubic.
        animator = AnimationGroup(
            ease = progressCurve,
            duration = animationProgress,
            animations = *arrayOf(
                tween(
                    duration = animationProgress,
                    delay = 2.8f,
                    setter = { v ->
                        label.alpha = v
                    },
                    from = { 0f },
                    to = { 1f }
                )
            )
        )
    }

    /**
     * The power-app callback is removed before detaching, so it no longer writes to this view.
     */
    override fun onDetachedFromWindow() {
        App.removeObserver(this)
        super.onDetachedFromWindow()
    }
}
