/*
 * Draws the search page header: a navy background, a large left-aligned title, a centred
 * unavailable message and a horizontal divider. Vertical positions follow the top inset reported
 * by App, both in the observer registered in createChildren and in updateFrame. The divider's
 * endpoints are mutable points that updateFrame rewrites and paintGraphics reads, so the line
 * follows width changes without allocating new points. Both text styles are built lazily once and
 * shared by every header instance.
 */
package com.calbeza.sitesearchmodule

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.ui.Bounds
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.util.ModuleName
import com.calbeza.sportsbook.App

class SearchHeaderView2(context: Context) : SearchHeaderBase2(context) {

    private companion object{
        /**
         * The factory object is the lazy initializer, so the style is built on first access and
         * then reused by all instances.
         */
        private val searchTitleStyle by lazy(SearchTitleStyleFactory)
        fun getTitleStyle(): TextStyle = searchTitleStyle
        private val unavailableTextStyle by lazy(UnavailableStyleFactory)
        fun getUnavailableStyle(): TextStyle = unavailableTextStyle

        private object UnavailableStyleFactory : () -> TextStyle {
            override fun invoke(): TextStyle{
                return TextStyle(
                    Typeface.DEFAULT_BOLD,
                    18.0f,
                    ThemeColors.ash,
                    Gravity.Center
                )
            }
        }

        private object SearchTitleStyleFactory : () -> TextStyle{
            override fun invoke(): TextStyle {
                return TextStyle(
                    Typeface.DEFAULT_BOLD,
                    24.0f,
                    ThemeColors.ivory,
                    Gravity.Left
                )

            }
        }
    }

    /**
     * The title sizes itself to its text in both directions, so only its y needs setting.
     */
    private val titleLabel = ContextualView(context).apply {
        autoSizeToTextWidth = true
        autoSizeToTextHeight = true
        paddingLeft = 12.0f
        textFormat = getTitleStyle()
        onChanged("search", ModuleName.SiteSearchModule)
    }
    /**
     * Only the height is auto-sized here; onLayoutRequested sets the width to the header's own
     * width.
     */
    private val unavailableLabel = ContextualView(context).apply {
        autoSizeToTextHeight = true
        textFormat = getUnavailableStyle()
        onChanged("sitesearchunavailable", ModuleName.SiteSearchModule)
    }
    /**
     * These are mutated in place by updateFrame; dividerStart.x stays 0.
     */
    private val dividerStart = Point2(0.0f, 0.0f)
    private val dividerEnd = Point2(0.0f, 0.0f)

    /**
     * The fill comes first, so the 2-unit divider is drawn on top of the background.
     */
    override fun paintGraphics(rect: Bounds, graphics: ShapeRenderer) {
        graphics.fillRect(rect, ThemeColors.navy)
        graphics.drawLine(ThemeColors.espresso, 2.0f, dividerStart, dividerEnd)
    }

    override fun createChildren() {
        appendChild(titleLabel)
        appendChild(unavailableLabel)

        // Runs whenever App notifies; for example, with topInset 24 the title sits at y 44, and
        // subtracting the message's text height puts its bottom edge at 227 + 24 = 251.
        App.addObserver(this) {
            height = it.heightDp
            titleLabel.y = 20.0f + it.topInset
            unavailableLabel.y = 227.0f + it.topInset - unavailableLabel.formatter.height
        }
    }

    override fun updateFrame() {
        super.updateFrame()
        // The divider runs 110 below the inset across the full width, for example from (0,134) to
        // (360,134) with inset 24 and width 360.
        val y = 110.0f + App.topInset
        dividerStart.y = y
        dividerEnd.x = width
        dividerEnd.y = y
    }

    override fun onLayoutRequested() {
        unavailableLabel.width = width
    }
}
