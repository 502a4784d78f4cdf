/*
 * Sizes and lays out child items by a LayoutSpec. Setting layout copies the spec's function,
 * properties and distributor into private fields and asks ValidationManager to queue a layout
 * pass. Width changes and added children set layoutPending, so the next onLayoutRequested runs the
 * distributor once, falling back to default properties and percentWidthSizer when the spec gives
 * none. updateLayout then runs the spec's function and afterwards postLayout. No pass is queued
 * while needsLayout or needsCreateChildren is set.
 */
package com.calbeza.gen6.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.calbeza.gen6.validation.LayoutValidatable
import com.calbeza.gen6.validation.Nestable
import com.calbeza.gen6.validation.ValidationManager

open class LayoutContainer(context: Context): ValidatedLayout(context), LayoutValidatable {

    override var needsLayout: Boolean = false

    override var width: Float
        get() = super.width
        set(value) {
            // An equal width returns early, so a no-op assignment neither marks sizing pending nor
            // queues a pass.
            if (super.width == value) return
            super.width = value
            markLayoutPending()
            // A pass is queued only when a layout function exists; without one, a width change
            // only marks sizing pending.
            if (!needsLayout && onLayout != null) {
                scheduleLayout()
            }
        }

    fun scheduleLayout() {
        // Queues nothing while either flag already marks pending work.
        if (!needsLayout && !needsCreateChildren) {
            ValidationManager.instance.invalidateLayout(this)
        }
    }

    /**
     * Uses the same guard as scheduleLayout, and passes the notice to the superclass only when
     * this container queued itself.
     */
    final override fun notifyPather() {
        if(!needsLayout && !needsCreateChildren){
            ValidationManager.instance.invalidateLayout(this)
            super.notifyPather()
        }
    }

    fun markLayoutPending() {
        layoutPending = true
        markLayoutDirty()
    }

    override fun onLayoutReset() {
        if (layout != null) {
            notifyPather()
        }
    }

    /**
     * Starts true so the first onLayoutRequested sizes the children even if nothing changed; it is
     * cleared there and set again by width changes and added children.
     */
    private var layoutPending = true

    override fun <T> insertChild(child: T, index: Int) where T: ViewGroup, T: Nestable, T: LayoutItem, T: LayoutParticipant {
        super.insertChild(child, index)
        // The check skips a repeated markLayoutDirty when sizing is already pending.
        if (!layoutPending) {
            markLayoutPending()
        }
    }

    final override fun <T> appendChild(child: T) where T: ViewGroup, T: Nestable, T: LayoutItem, T: LayoutParticipant {
        super.appendChild(child)
        if (!layoutPending) {
            markLayoutPending()
        }
    }

    open var layout: LayoutSpec? = null
        set(value) {
            // An equal spec does nothing; otherwise its parts are copied before notifyPather
            // queues the pass.
            if (value == field) return
            field = value
            layout?.let {
                onLayout = it.function
                layoutSize = it.properties
                layoutBlock = it.distributor
            }
            notifyPather()
        }

    private var onLayout: ((LayoutContainer) -> Unit)? = null
    private var layoutSize: LayoutProperties? = null
    private var layoutBlock: ((LayoutItem, LayoutProperties) -> Unit)? = null

    override fun updateLayout() {
        // The spec's function runs first and postLayout only after it.
        onLayout?.invoke(this)
        postLayout?.invoke()
    }

    /**
     * Optional hook run at the end of each updateLayout, even when no layout function is set.
     */
    var postLayout : (() -> Unit)? = null

    final override fun onViewRemoved(view: View?) {
        super.onViewRemoved(view)
        // Removing a view queues a pass only when a spec is set.
        if (layout != null) {
            notifyPather()
        }
    }

    override fun onLayoutRequested() {
        if (layoutPending) {
            layoutPending = false

            // Defaults apply when no spec was set or the spec left these parts null.
            val layoutProperties = layoutSize ?: LayoutProperties()

            val layoutBlock = layoutBlock ?: percentWidthSizer

            layoutBlock(this, layoutProperties)
        }
    }
}
