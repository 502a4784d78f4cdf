/*
 * Vertical container that reports the width of its widest child. After each of its own layouts it
 * marks a ValidatedLayout parent dirty, so the parent re-lays out around the new width. Its stem
 * setter moves delegate registration from the old stem to the new one.
 */
package com.calbeza.headermodule

import android.content.Context
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.afterLayout
import com.calbeza.gen6.ui.verticalLayout

class MaxWidthContainerView(context: Context):LayoutContainer(context), StemAware {

    override var stem: Stem? = null
        set(value) {
            // Assigning the same stem again skips re-registration, so the view is never added
            // twice.
            if (field == value) return

            field?.removeDelegate(this)

            field = value

            value?.addDelegate(this)
        }

    override fun createChildren() {

        layout = afterLayout(verticalLayout()){
            (parent as? ValidatedLayout)?.markLayoutDirty()
        }

    }

    // Width is the widest child's width; assigned widths are ignored
    override var width: Float
        get(){

            // Example: children 40 and 65 wide give 65; with no children the width is 0.
            var max = 0f

            children.forEach {
                if(it.width > max) max = it.width
            }

            return max
        }
        set(value) {}

}
