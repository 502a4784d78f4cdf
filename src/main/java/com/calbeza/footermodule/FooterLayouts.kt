/*
 * Holds a table from string keys to footer item classes and two factories that build a LayoutSpec
 * for a ValidatedLayout. flowLayout places children left to right and wraps to a new row when the
 * next child would overflow the container's width. Each finished row is then centered vertically
 * within its tallest height, and the container's height is set from the result. stackLayout places
 * children top to bottom. Both skip children whose includeInLayout is false, and both read
 * children's current sizes, so those sizes must be set before the layout runs.
 */
package com.calbeza.footermodule

import com.calbeza.gen6.ui.LayoutItem
import com.calbeza.gen6.ui.LayoutProperties
import com.calbeza.gen6.ui.LayoutSpec
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.percentWidthDistributor
import com.calbeza.gen6.ui.percentWidthSizer
import com.calbeza.gen6.ui.x
import com.calbeza.gen6.ui.y
import kotlin.reflect.KClass

/**
 * There are 15 entries, and the keys "12" and "13" are absent, so a lookup of either returns null.
 */
val layouts: Map<String, KClass<*>> = mapOf(
    "1" to FooterModule.ImageFooterItem::class,
    "2" to FooterModule.SpacedFooterItem::class,
    "3" to FooterModule.PaddedFooterItem::class,
    "4" to FooterModule.TextFooterItem::class,
    "5" to FooterModule.TapTextItem::class,
    "6" to FooterModule.CenteredFooterItem::class,
    "7" to FooterModule.FooterBackground::class,
    "8" to FooterModule.LinkFooterItem::class,
    "9" to FooterModule.StyledTextItem::class,
    "10" to FooterModule.FooterLabel::class,
    "11" to FooterModule.AccordionFooter::class,
    "14" to FooterModule.DateTimeFooter::class,
    "15" to FooterModule.LanguageSelector::class,
    "16" to FooterModule.OddsSelector::class,
    "17" to FooterModule.FooterTextItem::class
)

/**
 * leftMargin and columnGap are also passed to LayoutProperties, truncated to Int.
 */
fun flowLayout(
    rowGap: Float = 0f,
    columnGap: Float = 0f,
    topMargin: Float = 0f,
    leftMargin: Float = 0f,
    bottomMargin: Float = 0f
) = LayoutSpec(
    function = { container: ValidatedLayout ->
        var xOffset = leftMargin
        var yOffset = topMargin
        var h = 0f
        val maxWidth = container.width + columnGap
        val children = container.children
        val n = children.size
        val lastIncluded = children.indexOfLast { it.includeInLayout }
        var currentRow = 0
        var currentRowHeight = Float.MIN_VALUE
        var maxHeightChild: LayoutItem? = null
        val rows = mutableMapOf<Int, Pair<Array<LayoutItem>, Float>?>()
        for (i in 0 until n) {
            val child = children[i]
            if (!child.includeInLayout) continue
            // Each child's width carries a trailing columnGap, and maxWidth adds one columnGap
            // back, so the last item's gap never forces a wrap. For example, with a container
            // width of 300, a gap of 10 and children 140 wide, 150 + 150 = 300 fits within 310,
            // but the third child reaches 450 and wraps.
            val childW = child.width + columnGap
            val childH = child.height
            // A child at xOffset 0 never wraps, so with a zero leftMargin an over-wide child gets
            // a row of its own rather than leaving an empty row.
            val newRow = (xOffset + childW) > maxWidth && xOffset != 0f
            if (newRow) {
                xOffset = leftMargin
                yOffset += currentRowHeight + rowGap
                currentRowHeight = Float.MIN_VALUE
                currentRow++
            }
            currentRowHeight = if (childH > currentRowHeight) childH else currentRowHeight
            child.x = xOffset
            child.y = yOffset
            xOffset += childW
            // For each row index, rows keeps that row's items and its running maximum height, and
            // each addition builds a new array.
            rows[currentRow] = rows[currentRow]?.let {
                it.first + child to currentRowHeight
            } ?: (arrayOf(child) to currentRowHeight)
            // A row is aligned only once it is complete: a wrap finishes row currentRow - 1, and
            // the last included child finishes the current row.
            if (newRow || i == lastIncluded) {
                val rowNumber = if(i == lastIncluded) currentRow else currentRow - 1
                val (comps, childRowHeight) = rows[rowNumber] ?: return@LayoutSpec
                var rowYOffset = topMargin
                // when the last child starts a new row, the row before it has to be aligned as well
                if (newRow && i == lastIncluded) {
                    val (noWayDifferentComponentsWithTheSameId, rowHeight) = rows[rowNumber - 1] ?: continue
                    maxHeightChild = null
                    noWayDifferentComponentsWithTheSameId.forEach {
                        it.y = maxOf(rowYOffset, it.y) + ((rowHeight - it.height) / 2)
                        maxHeightChild = if (it.height == rowHeight) it else maxHeightChild
                    }

                }
                // The row being aligned starts below the bottom of the previous row's tallest item
                // plus rowGap.
                if (maxHeightChild != null) {
                    rowYOffset = maxHeightChild!!.height + maxHeightChild!!.y + rowGap
                }
                maxHeightChild = null
                comps.forEach {
                    // Each item is centered in the row height, starting no higher than rowYOffset.
                    // For example, a row height of 40, an item height of 20 and a y of 0 give y =
                    // 10.
                    it.y = maxOf(rowYOffset, it.y) + ((childRowHeight - it.height) / 2)
                    h = maxOf(h, it.y + currentRowHeight)
                    maxHeightChild = if (it.height == childRowHeight) it else maxHeightChild
                }
            }
        }
        container.height = h + bottomMargin
    },
    properties = LayoutProperties(leftMargin.toInt(), columnGap.toInt()),
    distributor = percentWidthDistributor
)

fun stackLayout(
    gap: Float = 0f,
    topMargin: Float = 0f,
    leftMargin: Float = 0f,
    bottomMargin: Float = 0f
) = LayoutSpec(
    function = { container: ValidatedLayout ->
        var y = topMargin
        val alignTo = container.parent?.width

        axisLoop@ for (child in container.children) {
            if (!child.includeInLayout) continue@axisLoop

            // When there is a parent, the child is centered against the parent's width, not the
            // container's. For example, a parent width of 300, a child width of 200 and a
            // leftMargin of 0 give x = 50.
            child.x = when {
                alignTo != null -> leftMargin + (alignTo - child.width) / 2
                else -> leftMargin
            }

            child.y = y
            // The container height keeps one trailing gap. For example, a topMargin of 10, heights
            // of 20 and 30 and a gap of 5 give 70.
            y += child.height + gap

        }
        container.height = y + bottomMargin
    },
    properties = LayoutProperties(leftMargin.toInt()),
    distributor = percentWidthSizer
)
