/*
 * A classification item on a midnight background that grows from 45 to 65 high when active and
 * reveals a hidden row with the stem's label under its title. Text-format changes, format resets
 * and selection toggles only set a pending flag and mark the layout dirty. The next layout pass
 * then applies the active or inactive height, title offset and row visibility once, before the
 * base layout runs.
 */
package com.calbeza.atozmenumodule

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LabelView
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.horizontalLayout

class PopularClassificationItem(context: Context) : ClassificationItem(context) {

    private val container = LayoutContainer(context)
    private val stemLabel = LabelView(context)





    override val backgroundColour
        get() = ThemeColors.midnight

    override fun createChildren() {
        super.createChildren()
        container.layout = horizontalLayout(0f, 10f, 0f, 11f, true)
        container.y -= 3
        appendChild(container)
        stemLabel.textFormat = defaultLabelStyle

        // Falls back to empty text when there is no stem or no label value.
        stemLabel.text = stem?.data?.getString(HashedValue.labelKey) ?: ""

        container.appendChild(stemLabel)

        container.visible=false
    }


    companion object {
        @Suppress("MemberVisibilityCanBePrivate")
        @JvmStatic
        val defaultLabelStyle = TextStyle(Typeface.DEFAULT_BOLD, 13f, ThemeColors.mahogany, Gravity.Left, lineSpacing = 19f)


    }

    override val titleTextY: Int
        get() = 0

    override fun updateUnderline() {
        val format=label.formatter
        // Vertical gap of the title within a 45-high row; for example, a 19-high title gives
        // (45-19)/2-1 = 12.
        val y= (45-format.height)/2 -1

        // An inactive underline shrinks to 1 wide rather than disappearing.
        underlineElement.width = if (active) format.width.toFloat() else 1f
        underlineElement.y = this.y + this.height - y + 20

    }

    /**
     * Set by format and selection changes so that the size switch runs only on the next layout
     * pass, and only once.
     */
    private var pendingRefresh = false

    override fun updateTextFormat() {
        super.updateTextFormat()
        pendingRefresh = true
        markLayoutDirty()
    }

    override fun resetTextFormat() {
        pendingRefresh = true
        markLayoutDirty()
        super.resetTextFormat()
    }

    override fun toggleSelection() {
        pendingRefresh = true
        markLayoutDirty()
        super.toggleSelection()
    }

    override fun onLayoutRequested() {
        stemLabel.height = 20f
        stemLabel.width = 300f
        if (pendingRefresh) {
            pendingRefresh = false
            if (active) {
                container.visible = true
                height = 65f
                label.y = 10f
            } else {
                container.visible = false
                height = 45f
                label.y = 0f

            }
        }

        super.onLayoutRequested()


    }


}
