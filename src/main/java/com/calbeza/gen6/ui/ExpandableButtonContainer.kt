/*
 * Stacks a sliding container under a button and animates it open or closed when the `openChanged`
 * flag is set. During layout a tween moves `container.y`, and each step calls `notifyPather`.
 * `height` follows the container's bottom edge, so the view grows and shrinks with the slide.
 */
package com.calbeza.gen6.ui

import android.content.Context
import kotlin.math.roundToInt

open class ExpandableButtonContainer<buttonType : ValidatedLayout, containerType : LayoutContainer>(context: Context) : CollapsibleView<buttonType, containerType>(context) {

    private var openTween: TweenAnimation? = null
    var animationDuration: Float = 0.5f
    var animationComplete: ((() -> Unit)?) = null

    override fun onLayoutRequested() {
        button.width = width
        if (openChanged) {
            openChanged = false
            openTween?.cancel()
            // When closed, the container's bottom sits at the button's bottom. With a button 40
            // tall and a container 200 tall, closing ends at y = -160 and opening ends at y = 40.
            openTween = if (!open) {
                tween({
                    container.y = it.roundToInt().toFloat()
                    notifyPather()
                }, { container.y }, {
                    -(container.height) + (button.height)
                }, animationDuration, QuadEasings.quadInOut).onComplete {
                    // The container is hidden only after the closing slide finishes, so it stays
                    // visible while it moves.
                    container.visible = false
                    animationComplete?.invoke()
                }
            } else {
                container.visible = true
                tween({
                    container.y = it.roundToInt().toFloat()
                    notifyPather()
                }, { container.y }, { button.height }, animationDuration, QuadEasings.quadInOut).onComplete {
                    animationComplete?.invoke()
                }
            }

        }
        if (open) container.width = width
    }

    // Height follows the bottom edge of the sliding container, but never drops below the button.
    override var height: Float
        get() {
            val h = if (containerInitialized) {
                val h1 = container.y + container.height
                val h2 = button.height
                if (h1 > h2) h1 else h2
            } else button.height
            // Reading the height writes it back to the parent, so the stored height stays in sync
            // with the slide.
            if (super.height != h) super.height = h
            return h
        }
        set(value) {
            super.height = value
        }


    final override fun bindContainer() {
        onContainerBound(container)
        // The container is inserted at index 0, ahead of any existing children.
        insertChild(container, 0)
        container.postLayout = {
            container.y = button.height + (-container.height)
        }
        containerInitialized = true
    }
}
