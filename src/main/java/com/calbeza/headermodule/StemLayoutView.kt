/*
 * Arranges its children in a vertically centred horizontal row, with padding read from the stem's
 * data, or 0 when none is given. After each layout, the parent is marked layout-dirty when it is a
 * ValidatedLayout. The stem setter moves delegate registration between stems.
 */
package com.calbeza.headermodule

import android.content.Context
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.afterLayout
import com.calbeza.gen6.ui.horizontalLayout

class StemLayoutView(context: Context) : LayoutContainer(context), StemAware {

    override var stem: Stem? = null
    set(value) {
        if (field == value) return
        field?.removeDelegate(this)
        field = value
        value?.addDelegate(this)
    }

    override fun createChildren() {
        val padding = stem?.data?.let { HashedValue.layoutPadding(it) }?.toFloat() ?: 0f
        layout = afterLayout(horizontalLayout(padding, centerVertically = true)) {
            (parent as? ValidatedLayout?)?.markLayoutDirty()
        }
    }
}
