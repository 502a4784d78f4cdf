/*
 * A transparent row 35 high with a checkmark icon and a label at x 38; the row's width grows with
 * the label text.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.gen6.ui.LabelView
import com.calbeza.gen6.ui.ValidatedLayout

internal class LabelRow(context: Context) : ValidatedLayout(context) {
    var text: String = ""

    private var label = LabelView(context)

    private val separator = CheckmarkIcon2(context)

    override fun createChildren() {
        markTransparent()
        height = 35f

        // text must be set before createChildren runs; if it is empty at that point, no children
        // are added.
        if (text.isNotEmpty()) {
            appendChild(separator)
            appendChild(label)
        }
    }

    override fun onLayoutRequested() {
        //Text
        label.setX(38f)
        label.text = text
        label.textFormat = StemSummaryItem.STYLES.titleStyle
        label.height = 23f
        label.autoSizeToTextWidth = true

        // Text 100 wide gives a row 138 wide.
        width = label.formatter.width + 38f
    }
}
