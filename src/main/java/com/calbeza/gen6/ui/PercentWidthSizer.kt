/*
 * Sets each percent-width child to floor(percent × width), where width is the container width less
 * both margins and the static width, and, for a positive gap, one gap between each pair of
 * children.
 */
package com.calbeza.gen6.ui

internal object PercentWidthSizer: (LayoutItem, LayoutProperties) -> Unit {
    override fun invoke(container: LayoutItem, lp: LayoutProperties) = layoutChildren(container, lp)

    private fun layoutChildren(container: LayoutItem, lp: LayoutProperties) {
        var width = container.widthInt
        width -= lp.margin shl 1

        width -= container.staticWidth

        val childrenSize2 = container.children.size
        if (lp.gap > 0) {
            // Every child is counted here, included or not: 4 children with gap 5 take 15.
            width -= (childrenSize2 - 1) * lp.gap
        }

        for (child in container.children) {
            when {
                child.percentWidth > -1f -> child.width = Math.floor((child.percentWidth * width).toDouble()).toFloat()
                else -> { }
            }
        }
    }
}
