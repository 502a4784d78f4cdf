/*
 * Builds a full-width panel, filled with the steel theme colour, that stacks a localized title
 * above a localized subtitle. createChildren wraps a vertical layout so that the panel's height is
 * copied into headerHeight after layout, then sets both labels to fill the width and size to their
 * text, and adds them in display order.
 */
package com.calbeza.loginmodule

import com.calbeza.gen6.ui.ValidatedLayout
import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.ui.AttributedTextView
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.ScaledRectF
import com.calbeza.gen6.ui.ShapeRenderer
import com.calbeza.gen6.ui.afterLayoutOnce
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.gen6.util.ModuleName

internal class FailedLoginView(context: Context) : LayoutContainer(context) {

    /**
     * Stays 0 until the layout callback has run, so code reading it before the first layout pass
     * gets 0.
     */
    var headerHeight = 0f

    private val titleLabel = ContextualView(context)
    private val subtitleLabel = AttributedTextView(context)

    override fun createChildren() {
        // The callback copies this container's laid-out height into headerHeight.
        layout = (afterLayoutOnce(
            verticalLayout(10f, 10f, 20f, 8f)
        ) { headerHeight = height })
        percentWidth = 1f

        titleLabel.textFormat = LoginTextStyles.linkFormat
        subtitleLabel.textFormat = LoginTextStyles.captionFormat
        titleLabel.percentWidth = 1f
        subtitleLabel.percentWidth = 1f
        titleLabel.autoSizeToTextHeight = true
        subtitleLabel.autoSizeToTextHeight = true

        contentDescription = "emc"

        titleLabel.onChanged("failedloginheader", ModuleName.LoginModule)
        subtitleLabel.onChanged("failedloginaccountlock", ModuleName.LoginModule)

        // Append order sets the vertical order: the title sits above the subtitle.
        appendChild(titleLabel)
        appendChild(subtitleLabel)
    }

    override fun paintGraphics(rect: ScaledRectF, graphics: ShapeRenderer) {
        graphics.fillRect(rect, ThemeColors.steel)
    }
}
