/*
 * A full-width, 46-unit-tall horizontal row with a transparent background shows an optional icon
 * followed by a styled text view. createChildren builds the row and adds the icon only when the
 * stem carries icon data, so the stem must be set before it runs. onCreateChildren then pushes the
 * stem's text into the text view, and onLayoutRequested keeps that view sized to the row.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.AttributedTextView
import com.calbeza.gen6.ui.BitmapView
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.horizontalLayout
import com.calbeza.gen6.util.ModuleName

open class MembersMenuItemView(context: Context) : TapDetectingView(context), StemAware {

    override var stem: Stem? = null

    private val textView = AttributedTextView(context)

    override fun createChildren() {
        markTransparent()

        layout = horizontalLayout(8f, horizontalMargin = 15f)

        height = 46f
        percentWidth = WidthFraction.Full.value

        textView.textFormat = OddsPanel.titleStyle
        // The icon is appended before the text, so in the horizontal layout it sits to the left of
        // the text.
        addMembersIcon()
        appendChild(textView)
    }

    final override fun onCreateChildren() {
        stem?.data?.get(HashedValue.text)?.let {
            textView.onChanged(it, ModuleName.MembersMenuModule)
        }
    }

    final override fun onLayoutRequested() {
        super.onLayoutRequested()
        // The text view copies the row's size only after the superclass has laid out the row.
        textView.height = height
        textView.width = width
    }

    fun getText(): AttributedTextView {
        return textView
    }

    private fun addMembersIcon() {
        // With no stem or no icon value, nothing is added and the row holds only the text.
        val icon = stem?.data?.get(HashedValue.icon) ?: return
        val image = BitmapView(context).apply {
            name = "membersmenumodule/$icon.png"
            width = naturalWidth
            height = naturalHeight
        }
        val container = ValidatedLayout(context).apply {
            width = image.width
            // The container takes the full row height, so the vertical centering below places the
            // image midway down the row.
            height = this@MembersMenuItemView.height
            appendChild(image)
        }
        appendChild(container)
        ValidatedLayout.alignOps.align(container, image)
        ValidatedLayout.alignOps.centerVertically(container, image)
    }

}
