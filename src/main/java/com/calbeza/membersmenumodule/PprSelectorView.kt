/*
 * Builds one SelectableOffer per stem and serves as the selection listener for each of them. While
 * creating each offer it marks the offer as preselected if its Text equals currentProperty, and it
 * records selectedOffset for the stem whose PropertyName matches. When an offer is picked,
 * onStemSelected clears the other offers' selection and passes the stem on to delegate.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.StemContainer
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.verticalLayout

class PprSelectorView(context: Context) : StemContainer(context), StemSelectionListener {

    var currentProperty : String? = null

    var delegate: StemListener2? = null

    var selectedOffset : Float = 0f

    override fun createChildInstance(stem: Stem): ValidatedLayout? {

        if (currentProperty == stem.data[HashedValue.PropertyName]) {
            val index = stem.parent?.visibleChildren?.indexOf(stem)?.toFloat() ?: 0f
            // The offset is the stem's index among its parent's visible children times 44, so
            // index 3 gives 132; a stem with no parent gives 0.
            selectedOffset = index * 44f
        }
        return SelectableOffer(context).apply {

            item = this@PprSelectorView

            this.stem = stem

            percentWidth = WidthFraction.Full.value

            defaultSelected = stem.data[HashedValue.Text] == currentProperty
        }
    }

    override fun createChildren() {
        layout = verticalLayout()

        super.createChildren()

        contentDescription = "ppr"
    }

    override fun onStemSelected(selectedStem: Stem) {
        children.forEach { child ->
            if (child is SelectableOffer) {
                // An offer whose Text equals the selected stem's Text keeps its state; this loop
                // only clears selection and never sets it.
                if (selectedStem.data[HashedValue.Text] != child.stem?.data?.get(HashedValue.Text)) {
                    child.defaultSelected = false
                }
            }
        }
        delegate?.onStemChanged(selectedStem)
    }
}
