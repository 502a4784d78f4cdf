/*
 * Shows one padded text view bound to the "emptyfreebets" key; createChildren styles it, and
 * onLayoutRequested sizes the row to fit it.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.util.ModuleName

internal class EmptyFreeBetsRow(context: Context) : ValidatedLayout(context) {
    private var emptyText = ContextualView(context)

    override fun onLayoutRequested() {
        val textHeight = emptyText.formatter.height
        // The height is the text height plus the top padding, so a 17-unit line gives 15 + 17 =
        // 32.
        height = emptyText.paddingTop + textHeight

        emptyText.width = width
        alignOps.align(this, emptyText)
    }

    override fun createChildren() {
        emptyText.onChanged("emptyfreebets", ModuleName.MembersMenuModule)
        emptyText.paddingTop = 15f
        emptyText.paddingLeft = 10f
        emptyText.autoSizeToTextHeight = true
        emptyText.textFormat = OffersTopicView.textStyle
        appendChild(emptyText)
    }
}
