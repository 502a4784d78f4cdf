package com.calbeza.gen6.ui

internal val percentWidthSizer: (LayoutItem, LayoutProperties) -> Unit = PercentWidthSizer
internal val percentWidthDistributor: (LayoutItem, LayoutProperties) -> Unit = PercentWidthDistributor

/**
 * Lays children left to right at y = verticalGap. Height is the tallest child plus verticalGap and
 * verticalMargin. With fitWidth the width includes the trailing gap but no right margin: margin
 * 10, widths 50 and 30, gap 5 gives 100. With centerVertically each child is centred in that height
 * and a row narrower than its children (e.g. 0 wide) grows to them, trailing gap left out.
 */
internal fun horizontalLayout(
        spacing: Float = 0f,
        verticalGap: Float = 0f,
        horizontalMargin: Float = 0f,
        verticalMargin: Float = 0f,
        fitWidth: Boolean = false,
        centerVertically: Boolean = false
): LayoutSpec {
    return LayoutSpec({ container: LayoutContainer ->
        var x = horizontalMargin
        // Starting at verticalGap means an empty container still gets height verticalGap +
        // verticalMargin.
        var maxHeight = verticalGap

        container.children.forEach { child ->
            if (child.includeInLayout) {
                child.x = x
                child.y = verticalGap
                x += child.width + spacing

                // keep track of the largest child height, incl. vertical gap
                val totalHeight = child.height + verticalGap
                if (totalHeight > maxHeight) {
                    maxHeight = totalHeight
                }
            }
        }

        container.height = maxHeight + verticalMargin

        if(fitWidth) {
            container.width = x
        }

        if (centerVertically) {
            container.children.forEach { if (it.includeInLayout) it.y = (container.height - it.height) / 2 }
            // A percent-width child takes its width from the row, so such a row keeps the width it is given.
            if (container.children.none { it.percentWidth > -1f } && container.width < x - spacing) container.width = x - spacing
        }
    }, LayoutProperties(horizontalMargin.toInt(), spacing.toInt()), percentWidthDistributor)
}

internal fun flowLayout(
        rowGap: Float = 0f,
        columnGap: Float = 0f,
        verticalMargin: Float = 0f,
        horizontalMargin: Float = 0f,
        bottom: Float = 0f
): LayoutSpec {
    return LayoutSpec({ container: LayoutItem ->
        var x = horizontalMargin
        var y = verticalMargin
        var lastChild: LayoutItem? = null
        // Adding columnGap back lets the last column's trailing gap pass the limit. Width 300,
        // margin 10, gap 5 gives 295.
        val maxWidth = container.width - (horizontalMargin - columnGap)

        container.children.forEach { child ->
            if (child.includeInLayout) {
                val deltaX = child.width + columnGap

                // x != 0f only stops a wrap when horizontalMargin is 0 and nothing has been placed
                // on the row.
                if ((x + deltaX) > maxWidth && x != 0f) {
                    x = horizontalMargin
                    // Rows advance by the height of the child that wraps, so rows are assumed to
                    // share one height.
                    y += child.height + rowGap
                }

                child.x = x
                child.y = y
                x += deltaX

                lastChild = child
            }
        }

        lastChild?.let {
            // Leaves the height unchanged when no child is included.
            container.height = it.height + y + bottom
        }
    }, LayoutProperties(horizontalMargin.toInt(), columnGap.toInt()), percentWidthDistributor)
}

/**
 * Same as flowLayout but keeps track of the largest child height of the row when performing layout
 */
internal fun flowLayoutRowMaxHeight(
        rowGap: Float = 0f,
        columnGap: Float = 0f,
        verticalMargin: Float = 0f,
        horizontalMargin: Float = 0f,
        bottom: Float = 0f
): LayoutSpec {
    return LayoutSpec({ container: LayoutItem ->
        var x = horizontalMargin
        var y = verticalMargin
        // Float.MIN_VALUE is the smallest positive float, not the most negative one.
        var maxHeight = Float.MIN_VALUE
        var lastChild: LayoutItem? = null
        val maxWidth = container.width - (horizontalMargin - columnGap)
        val children = container.children

        for (i in 0 until children.size) {
            val child = children[i]

            if (child.includeInLayout) {
                val deltaX = Math.floor((child.width + columnGap).toDouble()).toFloat()
                val childHeight = child.height

                if ((x + deltaX) > maxWidth && x != 0f) {
                    x = horizontalMargin
                    y += (maxHeight + rowGap)
                    maxHeight = Float.MIN_VALUE
                }

                if (childHeight > maxHeight) {
                    maxHeight = childHeight
                }

                child.x = x
                child.y = y
                x += deltaX

                lastChild = child
            }
        }

        lastChild?.let {
            // Only the tallest child of the final row counts toward height; earlier rows are
            // already in y.
            container.height = y + maxHeight + bottom
        }
    }, LayoutProperties(horizontalMargin.toInt(), columnGap.toInt()), percentWidthDistributor)
}

internal fun verticalLayout(
        spacing: Float = 0f,
        top: Float = 0f,
        horizontalMargin: Float = 0f,
        bottom: Float = 0f
): LayoutSpec {
    // The trailing gap is removed at the end. Margin 10, heights 20 and 30, gap 5 gives 65 +
    // bottom.
    return LayoutSpec({ container: LayoutContainer ->
        var y = top

        container.children.forEach { child ->
            if (child.includeInLayout) {
                child.x = horizontalMargin
                child.y = y
                y += child.height + spacing
            }
        }

        container.height = y + bottom - spacing
    }, LayoutProperties(horizontalMargin.toInt()), percentWidthSizer)
}

/**
 * Stacks children top to bottom inside the four paddings: each child at x = left, the first at
 * y = top, and the container's height ends bottom below the last child. Percent-width children
 * share the width left after left and right: width 100, left 10, right 5 and 50% gives 42.5.
 * Without a bottom the padding below is the one above.
 */
fun paddedLayout(
        top: Float = 0f,
        right: Float = 0f,
        left: Float = 0f,
        bottom: Float = top
): LayoutSpec {
    return LayoutSpec({ container: LayoutContainer ->
        var y = top

        container.children.forEach { child ->
            if (child.includeInLayout) {
                child.x = left
                child.y = y
                y += child.height
            }
        }

        container.height = y + bottom
    }, LayoutProperties(left.toInt())) {
        children.forEach { child ->
            if (child.percentWidth > -1f) child.width = child.percentWidth * (width - left - right)
        }
    }
}

internal fun afterLayout(layout: LayoutSpec, after: () -> Unit): LayoutSpec {
    return LayoutSpec({ layoutContainer ->
        layout.function(layoutContainer)
        after()
    }, layout.properties, layout.distributor)
}

internal fun afterLayoutOnce(layout: LayoutSpec, after: () -> Unit): LayoutSpec {
    // The flag belongs to the returned spec, so after() runs once in total, even if several
    // containers share that spec.
    var called = false
    return LayoutSpec({ layoutContainer ->
        layout.function(layoutContainer)

        if (!called) {
            after()
            called = true
        }
    }, layout.properties, layout.distributor)
}

/**
 * Width left for percent children from childIndex up to the child whose running share passes 0.99.
 * Fixed children (-1) and a gap between each counted child are subtracted. Width 300, gap 10,
 * fixed 100, then 0.5 and 0.5 gives 180.
 */
internal fun remainingWidth(childIndex: Int, children: Array<LayoutItem>, width: Int, horizontalGap: Int): Int {
    var totalChildrenWidth = 0
    var width = width
    var includedCount = 0
    var percentSum = 0f

    for (j in childIndex until children.size) {
        val child = children[j]
        if (child.includeInLayout) {
            if (child.percentWidth == -1f) {
                includedCount++
                totalChildrenWidth += child.widthInt
            } else {
                includedCount++
                percentSum += child.percentWidth
            }
            if (percentSum > .99) {
                break
            }
        }
    }

    width -= ((includedCount - 1) * horizontalGap) + totalChildrenWidth

    return width
}
