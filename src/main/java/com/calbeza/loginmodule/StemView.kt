/*
 * A full-width vertical container whose spacing comes from its stem's data, read once when
 * children are created. Changing stem later has no effect until that runs again.
 */
package com.calbeza.loginmodule

import android.content.Context
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.verticalLayout

class StemView(context: Context): LayoutContainer(context), StemAware {

    override var stem: Stem? = null

    override fun createChildren() {

        // Top padding is resolved from the whole data object rather than a named field. A missing
        // stem, a missing value or non-numeric text gives 0.
        val paddingTop = stem?.data?.let { HashedValue.resolve(it) ?: "0" }?.toFloatOrNull()?: 0f
        val marginTop = stem?.data?.getString(HashedValue.marginTop)?.toFloatOrNull() ?: 0f
        val marginBottom = stem?.data?.getString(HashedValue.marginBottom)?.toFloatOrNull() ?: 0f
        val paddingBottom = stem?.data?.getString(HashedValue.paddingBottom)?.toFloatOrNull() ?: 0f

        layout = verticalLayout(marginTop, marginBottom ,paddingTop, paddingBottom)
        percentWidth = WidthFraction.Full.value
    }
}
