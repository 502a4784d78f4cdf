/*
 * Shows two stacked colour bars whose colours come from the attached stem's background string.
 * Setting a stem or receiving a background attribute raises the dirty flag and calls
 * markNeedsCreate. onCreateChildren then clears the flag and parses the string, falling back to
 * defaultColors per entry. createChildren sizes the layout, applies the defaults and appends both
 * bars, and onLayoutRequested places them.
 */
package com.calbeza.lateralswitcher

import android.content.Context
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.AttributeSet
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.ArgbColor
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.ValidatedLayout
import app.theme.ThemeColors

class LateralSwitcher4(context: Context) : ValidatedLayout(context), StemAware {

    private val startBar = ColorBar(context)

    private val endBar = ColorBar(context)

    /**
     * Raised by the stem setter and onAttributesSet, cleared by onCreateChildren, so the string is
     * parsed once per change.
     */
    private var dirty: Boolean = true

    /**
     * Index 0 colours startBar and index 1 colours endBar, both in createChildren and as parse
     * fallbacks.
     */
    var defaultColors: Array<ArgbColor> = arrayOf(
        ThemeColors.peach,
        ThemeColors.butter
    )

    override var stem: Stem? = null
        set(instance) {
            // Reassigning the same stem returns here, so the delegate is not added twice.
            if (instance == field) {
                return
            }
            field?.removeDelegate(this)
            field = instance
            if (instance != null) {
                instance.addDelegate(this)
                dirty = true
                markNeedsCreate()
            }
        }

    override fun onAttributesSet(stem: Stem, updateData: AttributeSet) {
        // Only updates carrying the background key trigger a reparse.
        if (updateData.getString(HashedValue.backgroundKey) != null) {
            dirty = true
            markNeedsCreate()
        }
    }

    override fun onCreateChildren() {
        if (!dirty) {
            return
        }
        // Cleared before parsing, so a value without a comma still consumes the flag.
        dirty = false
        stem?.data?.getString(HashedValue.backgroundKey)?.let { value ->
            // Two comma-separated colours; an entry containing '#' is read as hex, any other falls back to the default.
            if (!value.contains(",", false)) {
                return
            }
            val parts = value.split(",", ignoreCase = false, limit = 0)
            // Entries past the second are ignored; "#FF0000,none" colours startBar from hex and
            // endBar with defaultColors[1].
            if (parts.size > 1) {
                parts[0].let { startColor ->
                    startBar.color = if (startColor.contains("#", false)) {
                        // For "#FF336699", trimming and removing "#" leaves "FF336699", parsed as
                        // 0xFF336699 and narrowed to its low 32 bits.
                        ArgbColor(startColor.trim().removePrefix("#").toLong(16).toInt())
                    } else {
                        defaultColors[0]
                    }
                }
                parts[1].let { endColor ->
                    endBar.color = if (endColor.contains("#", false)) {
                        ArgbColor(endColor.trim().removePrefix("#").toLong(16).toInt())
                    } else {
                        defaultColors[1]
                    }
                }
                startBar.invalidateGraphics()
                endBar.invalidateGraphics()
            }
        }
    }

    class ColorBar(context: Context) : ValidatedLayout(context) {

        var color = ThemeColors.ivory
        val rect = ScaledRectF(0f, 0f, 2f, 12f)

        override fun createChildren() {
            height = 12f
            width = 9f
        }

        override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
            // Fills the fixed 2 by 12 field rect, not the rect passed in.
            graphics.fillRect(this.rect, color)
        }
    }

    override fun createChildren() {
        height = 44f
        width = 9f
        endBar.color = defaultColors[1]
        startBar.color = defaultColors[0]
        appendChild(startBar)
        appendChild(endBar)
    }

    override fun onStemRefresh() {
        stem?.let { instance ->
            instance.removeDelegate(this)
            stem = null
        }
    }

    override fun onLayoutRequested() {
        startBar.y = 11f
        endBar.y = 30f
    }
}
