package com.calbeza.atozmenumodule

import kotlin.jvm.internal.Lambda

/**
 * Runs [AtoZMenuView2.animateExpandWithParent] when [expand] is set and [item] is not popular,
 * otherwise [AtoZMenuView2.animateExpand], then clears the post layout of the menu's scroll content.
 */
class ShowOrHideAction(private val expand: Boolean, private val item: ClassificationItem, private val menu: AtoZMenuView2) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        when {
            // The with-parent expansion is used only when expanding a non-popular item. A popular
            // item, or expand false, takes runAnimateExpand.
            expand && !item.isPopular -> {
                menu.animateExpandWithParent()
            }
            else -> {

                menu.animateExpand()
            }
        }
        // Cleared on both branches, after the animation call returns.
        menu.scrollableContent.postLayout = null
    }
}
