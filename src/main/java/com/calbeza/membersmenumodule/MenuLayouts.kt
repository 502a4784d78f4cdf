/*
 * Builds a LayoutSpec that places a container's included children left to right, centres each one
 * vertically on the tallest, and sets the container's height to fit them.
 */
package com.calbeza.membersmenumodule

import com.calbeza.gen6.ui.LayoutProperties
import com.calbeza.gen6.ui.LayoutSpec
import com.calbeza.gen6.ui.percentWidthDistributor
import com.calbeza.gen6.ui.x
import com.calbeza.gen6.ui.y

object MenuLayouts {
fun createHorizontalLayout(
    y: Float = 0f,
    heightPadding: Float = 0f,
    verticalMargin: Float = 0f,
    horizontalSpacing: Float = 0f
): LayoutSpec {
    return LayoutSpec(
        { container ->
            var maxHeight = 0f
            var currentX = 0f

            for (child in container.children) {
                if (!child.includeInLayout) continue
                child.x = currentX
                currentX += child.width + horizontalSpacing
                if (child.height > maxHeight) maxHeight = child.height
            }
            // A second pass is needed because each child's vertical position depends on maxHeight,
            // which is known only after every included child has been measured.
            for (child in container.children) {
                if (!child.includeInLayout) continue
                // With maxHeight 16, child height 10 and y 0, the child gets y = 8 - 5 = 3.
                child.y = maxHeight / 2f - child.height / 2f + y
            }
            container.height = maxHeight + heightPadding + y
        },
        LayoutProperties(verticalMargin.toInt(), horizontalSpacing.toInt()),
        percentWidthDistributor
    )
}
}
