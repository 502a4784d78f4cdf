/*
 * A full-width container whose vertical layout comes from its stem's attribute data. Height and
 * the left, right and bottom values are parsed from strings, and any missing or unparsable value
 * becomes 0.
 */
package com.calbeza.mainmodule

import android.content.Context
import com.calbeza.gen6.data.AttributeSet
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.verticalLayout

class StemLayoutView(context: Context) : LayoutContainer(context), StemAware {
    override var stem: Stem? = null

    public override fun createChildren() {
        percentWidth = WidthFraction.Full.value
    }

    override fun onCreateChildren() {
        // If stem is still null here, all four values fall back to 0f.
        val attributes = stem?.data

        // Height comes from HashedValue.stringValue applied to the whole attribute set, not from a
        // keyed lookup like the other three values.
        val height = attributes
                ?.let { HashedValue.stringValue(it) }
                ?.toFloatOrNull() ?: 0f
        val left = readFloat(attributes, HashedValue.leftKey())
        val right = readFloat(attributes, HashedValue.rightKey())
        val bottom = readFloat(attributes, HashedValue.bottomKey())
        layout = verticalLayout(left, right, height, bottom)
    }

    private fun readFloat(attributes: AttributeSet?, key: HashedValue): Float {
        // Example: "12.5" gives 12.5f, while "abc" or a missing key gives 0f.
        return attributes?.getString(key)?.toFloatOrNull() ?: 0f
    }
}
