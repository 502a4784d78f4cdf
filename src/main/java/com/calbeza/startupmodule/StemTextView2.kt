/*
 * Binds a label to a Stem, registering this view as one of the stem's delegates, and builds the
 * label from the stem's data in createChildren. It also sets up a two-step alpha animation whose
 * first step reports completion through notifyPather. The text style comes from the stem's size,
 * spacing, font and colour entries, with a hard-coded fallback for each one that is missing.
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
 * Shows one text entry of a Stem in a label that fills the frame. Text styles follow the observed
 * usable width, and the label fades in on a timed animation.
 */
class StemTextView2(context: Context) : LayoutContainer(context), StemAware {

    private var label    : FitTextView      = FitTextView(context)
    private var animator : AnimationGroup?  = null
    /**
     * Serves as the duration of the group and of each tween.
     */
    private var progress : Float            = 0.5f
    private var easing   : (Float) -> Float = Easings3.easeOutCubic

    override var stem: Stem? = null
        set(value) {
            // Assigning the same stem does nothing. Otherwise the view leaves the old stem's
            // delegates and joins the new one's, so through this setter it is registered with at
            // most one stem.
            if (value != field) {
                field?.removeDelegate(this)
                value?.addDelegate(this)
                field = value
            }
        }

    override fun createChildren() {
        // Without a stem nothing is built: no observer, no label and no animator.
        val s = stem ?: return

        // fill entire frame
        percentWidth = WidthFraction.Full.value
        label.percentWidth = WidthFraction.Full.value

        App.addObserver(this) {
            // Widths above 375 use the large text size, and all other widths prefer the small
            // size.
            if (it.usableWidth > 375) {
                label.textFormat = (
                    PageTypeRegistry.textStyleOf(
                        s.data.getString(HashedValue.largeTextSizeKey()) ?: "17",
                        s.data.getString(HashedValue.lineSpacingKey())   ?: "0",
                        s.data.getString(HashedValue.fontFamilyKey())    ?: "fafafa",
                        s.data.getString(HashedValue.colorKey())         ?: "0",
                    )
                )
            } else {
                // Falls back from the small size to the large size and then to 14, so a stem with
                // only a large size of 16 uses 16.
                val smallSize = s.data.getString(HashedValue.smallTextSizeKey())
                    ?: s.data.getString(HashedValue.largeTextSizeKey())
                    ?: "14"
                label.textFormat = (
                    PageTypeRegistry.textStyleOf(
                        smallSize,
                        s.data.getString(HashedValue.lineSpacingKey()) ?: "0",
                        s.data.getString(HashedValue.fontFamilyKey())  ?: "fafafa",
                        s.data.getString(HashedValue.colorKey())       ?: "0",
                    )
                )
            }
            // Reassigned with the same arguments on every notification.
            layout = horizontalLayout(0f, 0f, 10f, 5f)
        }

        // start invisible; the animations below reveal the label
        label.setAlpha(0f)
        label.autoSizeToTextHeight = true
        // A stem without a text entry shows an empty label.
        label.text = s.data.getString(HashedValue.textKey()) ?: ""
        appendChild(label)

        // two-stage animation: the first keeps the label hidden, the second fades it in
        animator = AnimationGroup(
            ease = easing,
            duration       = progress,
            animations     = *arrayOf(
                tween({ label.setAlpha(it) }, { 0f }, { 0f }, progress, delay = 1f)
                    .onComplete { notifyPather() },
                tween({ label.setAlpha(it) }, { 0f }, { 1f }, progress, delay = 2.8f)
            )
        )
    }

    override fun onDetachedFromWindow() {
        // Removes the width observer registered in createChildren.
        App.removeObserver(this)
        super.onDetachedFromWindow()
    }
}
