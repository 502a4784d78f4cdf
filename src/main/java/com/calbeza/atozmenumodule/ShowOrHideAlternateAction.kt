package com.calbeza.atozmenumodule

import kotlin.jvm.internal.Lambda

/**
 * Runs [AtoZMenuView2.animateContractWithParent] when [expand] is set and [item] is not popular,
 * otherwise [AtoZMenuView2.animateContract], then clears the post layout of the menu's scroll content.
 */
class ShowOrHideAlternateAction(private val expand: Boolean, private val item: ClassificationItem, private val menu: AtoZMenuView2) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        when {
            // The with-parent contraction is used only when expand is set and the item is not
            // popular. Every other case calls animateContract.
            expand && !item.isPopular -> {
                menu.animateContractWithParent()
            }
            else -> {
                menu.animateContract()
            }
        }
        // Cleared on both branches, after the contraction call.
        menu.scrollableContent.postLayout = null
    }
}
