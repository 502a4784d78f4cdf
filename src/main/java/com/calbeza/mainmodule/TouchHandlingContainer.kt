/*
 * Provides an invisible, unclipped touch view that is excluded from layout and whose tap and touch
 * handlers do nothing by default. Changing its height pushes layout invalidation down two levels
 * of children.
 */
package com.calbeza.mainmodule

import android.content.Context
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.TapEvent
import com.calbeza.gen6.ui.TouchableView
import com.calbeza.gen6.ui.ValidatedLayout

internal class TouchHandlingContainer(context: Context) : TouchableView(context) {

    override var tapHandler: ((TapEvent) -> Unit)? = { }

    override var touchesBegan: () -> Unit = { }

    override fun createChildren() {
        includeInLayout = false
        clipsToBounds = false
        visible = false
    }

    override var height: Float
        get() = super.height
        set(value) {
            // An unchanged height returns early and triggers no relayout.
            if (super.height == value) return

            super.height = value

            // Each direct ValidatedLayout child is marked dirty, and each grandchild
            // LayoutContainer is scheduled for layout.
            children.forEach { child ->
                (child as? ValidatedLayout)?.markLayoutDirty()
                child.children.forEach { (it as? LayoutContainer)?.scheduleLayout() }
            }
        }
}
