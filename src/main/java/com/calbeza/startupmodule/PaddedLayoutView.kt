/*
 * Reads four spacing values from the attached stem's data and turns them into a padded layout that
 * is rebuilt each time the App observer reports a usable width. The stem must be set before
 * createChildren runs, or nothing is read and no observer is registered. The left spacing is the
 * only value that changes with width. The observer is removed when the view leaves the window.
 */
package com.calbeza.startupmodule

import android.content.Context
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.paddedLayout
import com.calbeza.sportsbook.App

class PaddedLayoutView(context: Context) : LayoutContainer(context), StemAware {
    private var leftSpacing: Float = 0.0f
    private var topSpacing: Float = 0.0f
    private var rightSpacing: Float = 0.0f
    private var bottomSpacing: Float = 0.0f

    override var stem: Stem? = null
        set(value) {
            // Assigning the same stem again returns early, so the view is never registered as a
            // delegate twice.
            if (value == field) {
                return
            }

            field?.removeDelegate(this)

            value?.addDelegate(this)
            field = value
        }

    override fun createChildren() {
        val stem = this.stem ?: return
        val attributes = stem.data

        // Left spacing comes from HashedValue.getPackageId rather than a key lookup; a missing or
        // non-numeric value becomes 0.
        leftSpacing = (HashedValue.getPackageId(attributes) ?: "0").toFloatOrNull() ?: 0.0f
        topSpacing = (attributes.getString(HashedValue.firstKey()) ?: "0").toFloatOrNull() ?: 0.0f
        rightSpacing = (attributes.getString(HashedValue.secondKey()) ?: "0").toFloatOrNull() ?: 0.0f
        bottomSpacing = (attributes.getString(HashedValue.thirdKey()) ?: "0").toFloatOrNull() ?: 0.0f
        // The value read from the stem is kept apart so each callback starts from it again;
        // without this, repeated callbacks below 375 would keep halving the spacing.
        val stemLeftSpacing = leftSpacing
        App.addObserver(this) {
            width = it.usableWidth
            leftSpacing = stemLeftSpacing

            // Halve the spacing on narrow screens, drop it on wide ones
            when {
                // For example, a stem value of 20 gives 10 at width 320, 0 at width 800, and stays
                // 20 anywhere from 375 to 700.
                width < 375 -> {
                    leftSpacing /= 2
                }

                width > 700 -> {
                    leftSpacing = 0.0f
                }
            }

            // paddedLayout receives the values in the order top, right, left, bottom.
            layout = paddedLayout(topSpacing, rightSpacing, leftSpacing, bottomSpacing)
        }
    }

    override fun onDetachedFromWindow() {
        App.removeObserver(this)
        super.onDetachedFromWindow()
    }
}
