package com.calbeza.sitesearchmodule.legacy

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.Point2
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.util.ModuleName
import com.calbeza.sitesearchmodule.SearchHeaderBase2

/**
 * Legacy panel shown when site search is unavailable.
 *
 * Draws a header background with a divider line beneath it, a title label,
 * a centred unavailability message and a filled area below the divider.
 *
 * @param context The Android context.
 */
class SearchEmptyStatePanel(context: Context) : SearchHeaderBase2(context) {

    private companion object {
        val titleFormat by lazy {
            TextStyle(Typeface.DEFAULT_BOLD, 22f, ThemeColors.ivory, Gravity.Natural)
        }

        val messageFormat by lazy {
            TextStyle(Typeface.DEFAULT, 18f, ThemeColors.silver, Gravity.Natural)
        }
    }

    private val titleLabel = ContextualView(context)
    private val messageLabel = ContextualView(context)

    /**
     * Shared start of the divider. dividerEnd begins at the same spot and gets its x from the
     * width on each paint.
     */
    private val dividerStart = Point2(0f, 152f)
    private val backgroundRect = ScaledRectF(0f, 0f, 0f, 151f)

    private val dividerEnd = Point2(0f, 152f)
    private lateinit var lowerFillRect: ScaledRectF

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        // Recomputed on every paint so the 151-high header background follows the current width.
        backgroundRect.setBounds(0f, 0f, rect.width(), 151f)
        graphics.fillRect(backgroundRect, ThemeColors.onyx)

        dividerEnd.x = rect.width()
        // A 2-wide line centred at y 152 covers 151 to 153, so it meets the header background and
        // the lower fill without a gap.
        graphics.drawLine(ThemeColors.bark, 2f, dividerStart, dividerEnd)
        // lowerFillRect is lateinit and only set in onLayoutRequested, so a paint before the first
        // layout would throw.
        graphics.fillRect(lowerFillRect, ThemeColors.dusk)
    }

    override fun createChildren() {
        titleLabel.autoSizeToTextHeight = true
        titleLabel.autoSizeToTextWidth = true
        titleLabel.onChanged("search", ModuleName.SiteSearchModule)
        titleLabel.paddingLeft = 10f
        titleLabel.textFormat = titleFormat
        appendChild(titleLabel)

        messageLabel.onChanged("sitesearchunavailable", ModuleName.SiteSearchModule)
        messageLabel.autoSizeToTextWidth = true
        messageLabel.autoSizeToTextHeight = true
        messageLabel.textFormat = messageFormat
        appendChild(messageLabel)
    }

    override fun onLayoutRequested() {
        // The fixed y of 74 keeps the title inside the 151-high header band.
        titleLabel.y = 74f
        // Centres the message in the whole panel. For example, a height of 400 and text height of
        // 20 give y = 190.
        messageLabel.y = (this.height - messageLabel.formatter.height) / 2f
        messageLabel.x = (this.width - messageLabel.formatter.width) / 2f
        // The fill starts at 153, at the lower edge of the divider, and is rebuilt with each
        // layout pass so it tracks the current size.
        lowerFillRect = ScaledRectF(0f, 153f, this.width, this.height - 153f)
    }
}
