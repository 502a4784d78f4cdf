/*
 * Builds a full-width centred title from a stem's text, with 11 of space below it, and restyles
 * the font size from App's usable width each time App notifies. The observer added in
 * createChildren is removed in onDetachedFromWindow, so the two must stay paired.
 */
package com.calbeza.cardstack

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.StemTextView
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.sportsbook.App

class TitleCard(context: Context) : LayoutContainer(context), StemAware {

    var title = StemTextView(context)

    override var stem: Stem? = null

    override fun createChildren() {
        // With no stem the card builds nothing and registers no observer.
        val stem = stem ?: return

        // Runs again whenever App notifies. Above 950 usable width the title is 14 pt; otherwise
        // it is 15 pt.
        App.addObserver(this) {
            if (it.usableWidth > 950f) {
                title.textFormat = TextStyle(Typeface.DEFAULT, fontSize = 14f, color = ThemeColors.graphite, alignment = Gravity.Center, lineSpacing = 3f)
            } else {
                title.textFormat = TextStyle(Typeface.DEFAULT, fontSize = 15f, color = ThemeColors.graphite, alignment = Gravity.Center, lineSpacing = 3f)
            }
        }

        this.layout = verticalLayout(bottom = 11f)

        this.percentWidth = WidthFraction.Full.value

        title.stem = stem
        // The height follows the text rather than being fixed, unlike the 38 or 44 row in
        // LinkTextCard.
        title.autoSizeToTextHeight = true
        title.percentWidth = WidthFraction.Full.value

        this.appendChild(title)
    }

    override fun onDetachedFromWindow() {
        App.removeObserver(this)
        super.onDetachedFromWindow()
    }
}
