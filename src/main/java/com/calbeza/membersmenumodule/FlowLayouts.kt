/*
 * Builds a LayoutSpec whose lambda arranges a target's included children from left to right in
 * rows, starting a new row when the next child would pass the usable width. Each child joins a row
 * list and gets its y when it is added. A row gets its x positions only when it is flushed, either
 * at a wrap or on reaching the last child. The tallest height seen so far moves y down to the next
 * row, and the target's height is set from the final row.
 */
package com.calbeza.membersmenumodule

import com.calbeza.gen6.ui.LayoutItem
import com.calbeza.gen6.ui.LayoutProperties
import com.calbeza.gen6.ui.LayoutSpec
import com.calbeza.gen6.ui.percentWidthDistributor
import com.calbeza.gen6.ui.x
import com.calbeza.gen6.ui.y

object FlowLayouts {

    @JvmStatic
    fun createFlowLayout(rowGap: Float = 0f, horizontalGap : Float = 0f,
                         top: Float = 0f, verticalMargin : Float = 0f,
                         bottom: Float = 0f) : LayoutSpec{
        return LayoutSpec({ target ->

            val availWidth = target.width - (verticalMargin - horizontalGap)

            // Places the row's items along x, spreading the spare width between them
            fun layoutRow(row: ArrayList<LayoutItem>, rowWidth: Float) {
                // rowWidth is the sum of the item widths plus one horizontalGap per item. For
                // three 80-wide items with gap 5 that is 255, so the gap is ceil((295 - 255 - 10)
                // / 2) = 15. A single item gets no extra gap.
                val gap = if (row.size > 1) {
                    Math.ceil(((availWidth - rowWidth - verticalMargin) / (row.size - 1)).toDouble()).toFloat()
                } else {
                    0f
                }

                var lastX = 0f

                for ((i, item) in row.iterator().withIndex()) {
                    if (i == 0) {
                        // A negative x on the first item is left unchanged; otherwise the first
                        // item starts at verticalMargin.
                        if (item.x >= 0f) {
                            item.x = verticalMargin
                        }
                        lastX = item.x + item.width + horizontalGap
                    } else {
                        // Before each later item, lastX equals the previous item's right edge plus
                        // horizontalGap, so neighbours sit gap + horizontalGap apart. In the
                        // example the items land at x = 10, 110 and 210.
                        item.x = lastX + gap
                        lastX += item.width
                        if(i < row.size-1) {
                            lastX += gap + horizontalGap
                        }
                    }
                }
            }

            var x = 0f
            var y = top

            var lastChild: LayoutItem? = null

            var maxHeight = 0f
            var rowCount = 0
            val children = target.children
            val size = children.size
            val row = ArrayList<LayoutItem>()


            for (i in 0 until size) {
                val child = children[i]
                // An excluded child is skipped, but if it is the last child the pending row must
                // still be flushed here, because the flush below is reached only for included
                // children.
                if (!child.includeInLayout) {
                    if (i == size - 1) {
                        layoutRow(row, x)
                    }
                    continue
                }

                val childWidth = child.width
                val childHeight = child.height

                // The wrap test also counts the trailing horizontalGap, so a child fits only if x
                // + width + horizontalGap stays within availWidth.
                if (x + childWidth + horizontalGap > availWidth) {
                    layoutRow(row, x)
                    y = maxHeight + rowGap + y
                    maxHeight = 0f
                    // the height carried to the next row is taken from the child that opens it
                    if (row.isNotEmpty() && childHeight > maxHeight) {
                        maxHeight = childHeight
                    }
                    rowCount++
                    row.clear()
                    x = 0f
                }
                // y is fixed when the child joins the row; layoutRow later changes only x.
                child.y = y

                row.add(child)
                x += childWidth + horizontalGap

                // The last child closes the final row, which never reaches a wrap test.
                if (i == size - 1) {
                    layoutRow(row, x)
                    if (childHeight > maxHeight) {
                        maxHeight = childHeight
                    }
                }

                // The current row's tallest child sets the height.
                if (childHeight > maxHeight) {
                    maxHeight = childHeight
                }
                lastChild = child
            }

            // Height is written only when at least one child was included; otherwise the target
            // keeps its height. Example: top 0, rows of heights 40 and 30, rowGap 8 and bottom 4
            // give 0 + 40 + 8 + 30 + 4 = 82.
            if (lastChild != null) {
                target.height = y + maxHeight + bottom
            }
        },
            LayoutProperties(verticalMargin.toInt(), horizontalGap.toInt()),
            percentWidthDistributor
        )
    }
    var layout: TapCompletionListener? = null
}
