/*
 * Gives percent-width children integer widths from the container width less both margins and the
 * static width. Children form groups that end once their percentages add up to more than 0.99.
 * Each group shares the width that remainingWidth leaves after that group's fixed widths and gaps.
 * The group's last percent child takes whatever the flooring left over.
 */
package com.calbeza.gen6.ui

internal object PercentWidthDistributor: (LayoutItem, LayoutProperties) -> Unit {
    override fun invoke(container: LayoutItem, lp: LayoutProperties) = layoutChildren(container, lp)

    private fun layoutChildren(container: LayoutItem, lp: LayoutProperties) {
        val children = container.children
        val childrenSize = children.size

        var width = container.widthInt
        // shl 1 doubles the margin, taking it off both sides.
        width -= lp.margin shl 1
        width -= container.staticWidth

        // remaining width for percent children
        var remaining = remainingWidth(0, children, width, lp.gap)
        var percentSum = 0f
        var gap = lp.gap
        var usedWidth = 0
        var i = 0
        while (i < childrenSize) {
            val child = children[i++]

            if (child.percentWidth == -1f) {
                if (child.includeInLayout) {
                    usedWidth += gap
                }
            } else {
                percentSum += child.percentWidth
                if (percentSum > .99) {
                    val dx = Math.floor((child.percentWidth * remaining).toDouble()).toFloat()
                    // The closing child gets remaining minus usedWidth, so lost fractions land
                    // here: remaining 101 split 0.5 and 0.5 gives 50, then 51.
                    child.width = dx + (remaining - (dx.toInt() + usedWidth))
                    if (i == childrenSize) {
                        break
                    }
                    gap = lp.gap
                    percentSum = 0f
                    usedWidth = 0
                    // The next group starts at index i and measures its own remaining width from
                    // the same base width.
                    remaining = remainingWidth(i, children, width, gap)
                } else {
                    val dx = Math.floor((child.percentWidth * remaining).toDouble()).toFloat()
                    child.width = dx
                    usedWidth += dx.toInt()
                }
            }
        }
    }
}
