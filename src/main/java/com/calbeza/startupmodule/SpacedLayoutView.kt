/*
 * Reads three spacing values from the stem's data and builds a vertical layout from them whenever
 * the App observer reports a usable width. Only the leading value changes with width, and it is
 * computed in a local so the stored value is never altered. Nothing is built when no stem is set.
 * The observer is dropped on detach.
 */
package com.calbeza.startupmodule

import android.content.Context
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.sportsbook.App

class SpacedLayoutView(context: Context) : LayoutContainer(context), StemAware {
    private var leftSpacing: Float = 0.0f

    private var topSpacing: Float = 0.0f

    private var rightSpacing: Float = 0.0f

    override var stem: Stem? = null
        set(value) {
            // Reassigning the same stem is a no-op, so delegate registration happens once per
            // distinct stem.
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
        // Each value falls back to 0 when it is missing or does not parse as a float.
        leftSpacing = (attributes.getString(HashedValue.firstKey()) ?: "0").toFloatOrNull() ?: 0.0f
        topSpacing = (attributes.getString(HashedValue.secondKey()) ?: "0").toFloatOrNull() ?: 0.0f
        rightSpacing = (attributes.getString(HashedValue.thirdKey()) ?: "0").toFloatOrNull() ?: 0.0f
        App.addObserver(this) {
            width = it.usableWidth

            // Narrow screens get half of the leading spacing
            var leading = leftSpacing
            // For example, a leading value of 16 becomes 8 at width 360 and stays 16 at width 375
            // or more.
            if (width < 375) {
                leading /= 2
            }

            // The third stored value is passed as the bottom argument.
            layout = verticalLayout(leading, topSpacing, bottom = rightSpacing)
        }
    }

    override fun onDetachedFromWindow() {
        App.removeObserver(this)
        super.onDetachedFromWindow()
    }
}
