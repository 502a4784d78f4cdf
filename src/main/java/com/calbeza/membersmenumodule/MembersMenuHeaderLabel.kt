/*
 * A full-width header strip, 60 high, with a pearl background and one label showing the stem's
 * name in the left text format. It is built only if a stem is already set when createChildren
 * runs. Otherwise the container stays empty.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.horizontalLayout
import com.calbeza.gen6.util.ModuleName
import app.theme.ThemeColors

open class MembersMenuHeaderLabel(context: Context) : LayoutContainer(context), StemAware  {

    var label: ContextualView = ContextualView(context)
    override var stem: Stem?= null

    override fun createChildren() {
        // nothing to build until a stem is set
        val stemValue = stem ?: return
        percentWidth = WidthFraction.Full.value
        layout = horizontalLayout()
        height = 60f

        // creating the label
        label.apply {
            paddingLeft = 10f
            // This copies the container's height, so it must come after the height of 60 is set
            // above.
            height = this@MembersMenuHeaderLabel.height
            autoSizeToTextWidth = true
            textFormat=StemContentView.leftTextFormat
            // A missing name is passed on as an empty string.
            onChanged(stemValue.data[HashedValue.Name] ?: "", ModuleName.MembersMenuModule)
        }

        appendChild(label)
    }

    /**
     * Declared final so that subclasses keep the pearl background.
     */
    final override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {

        graphics.fillRect(rect, ThemeColors.pearl)
    }

}
