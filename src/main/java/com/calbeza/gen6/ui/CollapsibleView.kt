/*
 * A view built from a button child and a container child, where tapping the button flips open by
 * default. The container is appended once, on first opening or in createChildren when already
 * open. Changing open sets openChanged and marks layout dirty; onLayoutRequested then shows or
 * hides the container and places it one unit below the button, while height spans whichever bottom
 * is lower.
 */
package com.calbeza.gen6.ui

import android.content.Context

open class CollapsibleView<buttonType: ValidatedLayout,containerType: LayoutContainer>(context: Context) : ValidatedLayout(context) {

    /**
     * Base versions create plain instances; subclasses override to supply the real types.
     */
    open val button : buttonType by lazy { ValidatedLayout(context) as buttonType }
    open val container : containerType by lazy { LayoutContainer(context) as containerType }
    /**
     * Guards against appending the container twice.
     */
    var containerInitialized = false

    open fun onButtonBound(button: buttonType) {}
    open fun onContainerBound(container: containerType){}

    override fun createChildren() {
        bindButton()

        if (open && !containerInitialized) {
            bindContainer()
        }
    }

    fun bindButton() {
        // Read only here, so it must be set before createChildren runs.
        if(defaultTapHandler) {
            button.tapHandler = {
                open = !open
            }
        }

        onButtonBound(button)

        appendChild(button)
    }

    open fun bindContainer() {
        onContainerBound(container)

        appendChild(container)
        containerInitialized = true
    }

    /**
     * Starts true so the first layout pass applies container visibility.
     */
    var openChanged: Boolean = true

    open var open: Boolean = false
        set(value) {

            if (field == value) {
                return
            }

            if (!containerInitialized) {
                bindContainer()
            }

            field = value
            openChanged = true

            notifyPather()
            // A width change alone schedules onLayoutRequested, so a change of open asks for it too.
            markLayoutDirty()

        }

    var defaultTapHandler = true

    // While open, the view is tall enough to cover both the button and the container
    override var height: Float
        get() {
            // E.g. container at y 41 with height 100 and a button of 40: open height is 141.
            val height = if (open) {
                val contentHeight = container.y + container.height
                val buttonHeight = button.height
                if (contentHeight > buttonHeight) contentHeight else buttonHeight
            } else {
                button.height
            }

            if(super.height != height) {
                super.height = height
            }

            return height
        }
        set(value) {
            super.height = value
        }

    override fun onLayoutRequested() {

        button.width = width

        if (openChanged) {
            openChanged = false
            container.visible = open

            notifyPather()
        }

        if (open) {
            container.width = width
            container.y = button.height + 1f
        }
    }
}
