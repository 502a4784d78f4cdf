/*
 * Draws two coloured dots stacked in an 11 by 44 column, one for each participant flag of the
 * stem. The stem setter and onAttributesSet only set needsRefresh and request a rebuild. The
 * colours are read later in onCreateChildren, so data changes reach the bars on the next create
 * pass.
 */
package com.calbeza.lateralswitcher

import android.content.Context
import com.calbeza.gen6.data.AttributeSet
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.StemAware
import app.theme.ThemeColors

class ParticipantIndicator(context: Context) : ValidatedLayout(context), StemAware {

    override var stem: Stem? = null
        set(value) {
            // An unchanged stem returns early, so the delegate is not removed and added again. A
            // null stem clears the field without scheduling a refresh.
            if (value == field) {
                return
            }
            field?.removeDelegate(this)
            field = value
            value?.let {
                it.addDelegate(this)
                needsRefresh = true
                markNeedsCreate()
            }
        }

    private var needsRefresh = false

    var participantColors = arrayOf(ThemeColors.butter, ThemeColors.ivory)

    private var topBar = ColorBlock(context)
    private var bottomBar = ColorBlock(context)

    override fun onAttributesSet(stem: Stem, updateData: AttributeSet) {
        if (updateData.getString(HashedValue.participantsKey()) != null) {
            needsRefresh = true
            markNeedsCreate()
        }
    }

    override fun onCreateChildren() {
        if (needsRefresh) {
            needsRefresh = false
            // Comma separated flags, one per bar; "1" picks the first participant colour
            stem?.data?.getString(HashedValue.participantsKey())?.let {
                // A string without a comma leaves visibility and colours as they were. For "1,0"
                // the top bar gets participantColors[0] and the bottom bar participantColors[1]; a
                // lone "," has length 1 and hides the indicator.
                if (it.contains(",")) {
                    val participants = it.split(",")
                    if (it.length > 1) {
                        visible = true
                        topBar.color = if (participants[0] == "1") participantColors[0] else participantColors[1]
                        topBar.invalidateGraphics()
                        bottomBar.color = if (participants[1] == "1") participantColors[0] else participantColors[1]
                        bottomBar.invalidateGraphics()
                    } else {
                        visible = false
                    }
                }
            }
        }
    }

    override fun createChildren() {
        height = 44f
        width = 11f
        appendChild(topBar)
        bottomBar.color = ThemeColors.ivory
        appendChild(bottomBar)
        topBar.color = ThemeColors.ivory
    }

    override fun onDetachStem() {
        if (stem != null) {
            stem?.removeDelegate(this)
            stem = null
        }
    }

    class ColorBlock(context: Context) : ValidatedLayout(context) {
        var color = ThemeColors.ivory

        /**
         * paintGraphics fills this rect rather than the one passed in, so the dot keeps this fixed
         * size whatever the block's bounds are.
         */
        val rect = ScaledRectF(0f, 4f, 4f, 4f)
        override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
            graphics.fillOval(this.rect, color)
        }

        override fun createChildren() {
            markTransparent()
            height = 22f
            width = 11f
        }
    }

    override fun onLayoutRequested() {
        // Fixed offsets place the two bars within the 44 high column.
        topBar.y = 12f
        bottomBar.y = 31f
    }
}
