/*
 * Builds the vertical footer list. Each child stem becomes a FooterItem that reports taps back to
 * this list. The list clears the selection on the other rows and then forwards the chosen stem to
 * its FooterListDelegate. currentProperty must be set before the children are created, because it
 * decides both the initially selected row and scrollTop.
 */
package com.calbeza.footermodule

import android.content.Context
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.StemContainer
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.verticalLayout

class FooterList(context: Context) : StemContainer(context), FooterDelegate {
    var delegate: FooterListDelegate? = null
    var scrollTop: Float? = 0f
    var currentProperty: String = ""

    override fun createChildren() {
        layout = verticalLayout()
        super.createChildren()
    }

    override fun createChildInstance(stem: Stem): ValidatedLayout? {
        // Set the scroll position based on current property
        if (currentProperty == stem.data.getString(HashedValue.propertyKey())) {
            // Offset of the matching row, at 44 per row, from its index among the visible
            // siblings: index 2 gives 88, and a stem with no parent gives 0.
            scrollTop = (stem.parent?.visibleChildren?.indexOf(stem)?.toFloat()
                ?: 0f) * 44f
        }

        return FooterItem(context).apply {
            delegate = this@FooterList
            this.stem = stem
            percentWidth = WidthFraction.Full.value
            // Uses the same test as the scroll check: the stem's property key string compared with
            // currentProperty.
            defaultSelected = stem.data.getString(HashedValue.propertyKey()) == currentProperty
        }
    }

    /**
     * Runs after the tapped label has already selected itself.
     */
    override fun onStemSelected(selectedStem: Stem) {
        // Update the view to update the selected item
        children.forEach { child ->
            if (child is FooterItem) {
                // Compares hashed stem data, so only the tapped row keeps its selection; rows with
                // no stem always count as different.
                if (HashedValue.valueOf(selectedStem.data) != child.stem?.data?.let { data -> HashedValue.valueOf(data) }) {
                    // Unmark all other items besides the selected one
                    child.defaultSelected = false
                }
            }
        }

        // Call back the delegate
        delegate?.onSelectionChanged(selectedStem)
    }
}
