/*
 * Builds a full-width spacer whose bottom padding an app observer recomputes on each update from
 * usable width and stem values, and wraps a non-animated StartupTextView that shares the stem.
 */
package com.calbeza.startupmodule

import android.content.Context
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.sportsbook.App

/**
 * Full-width spacer whose bottom padding tracks usable width, wrapping an unanimated content view
 * with the same stem.
 */
class StartupSpacerView(context: Context) : LayoutContainer(context), StemAware {

    override var stem: Stem? = null

    override fun createChildren() {
        percentWidth = WidthFraction.Full.value

        App.addObserver(this) { app ->
            val thresholdWidth =
                stem?.data?.getString(HashedValue.widthThresholdKey())?.toFloat() ?: 744f

            // With no keys stored, the threshold is 744: a width of 800 gives a bottom of 25, and
            // 744 gives 10 because the test is strictly greater; a non-numeric string makes
            // toFloat throw.
            val spacerHeight = if (app.usableWidth > thresholdWidth) {
                stem?.data?.let { HashedValue.getValueOf(it) }?.toFloat() ?: 25f
            } else {
                stem?.data?.getString(HashedValue.heightKey())?.toFloat() ?: 10f
            }
            layout = verticalLayout(bottom = spacerHeight)
        }

        val spacer = StartupTextView(context).apply {
            needsAnimation = false
            // The child gets the stem as it is at this moment, so assigning a new stem here later
            // does not reach the child.
            stem = this@StartupSpacerView.stem
        }

        appendChild(spacer)
    }

    override fun onDetachedFromWindow() {
        App.removeObserver(this)
        super.onDetachedFromWindow()
    }

}
