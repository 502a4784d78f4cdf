/*
 * Builds a full-width, tappable row that shows a stem's text as a centred link, restyles the text
 * from App's usable width each time App notifies, and forwards taps to a StemTapListener delegate.
 * createChildren registers the App observer and onDetachedFromWindow removes it, so the two must
 * stay paired.
 */
package com.calbeza.cardstack

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.PopupComponent
import com.calbeza.gen6.ui.StemAware
import com.calbeza.gen6.ui.StemTextView
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.sportsbook.App

class LinkTextCard(context: Context) : LayoutContainer(context), StemAware, PopupComponent {

    var linkText = StemTextView(context)
    var delegate: StemTapListener? = null
    override var stem: Stem? = null


    override fun createChildren() {
        // Without a stem nothing is built or observed, so the card stays empty.
        val stem = stem ?: return
        // Runs again whenever App notifies. Above 950 usable width the link is 12 pt in a 38 row;
        // otherwise it is 15 pt in a 44 row.
        App.addObserver(this) {
            if (it.usableWidth > 950f) {
                linkText.height = 38f
                linkText.textFormat = TextStyle(Typeface.DEFAULT, fontSize = 12f, color = ThemeColors.storm, alignment = Gravity.Center, lineSpacing = 3f)
            } else {
                linkText.height = 44f
                linkText.textFormat = TextStyle(Typeface.DEFAULT, fontSize = 15f, color = ThemeColors.storm, alignment = Gravity.Center, lineSpacing = 3f)
            }
        }

        this.layout = verticalLayout(top = 11f)

        this.percentWidth = WidthFraction.Full.value

        linkText.stem = stem
        linkText.percentWidth = WidthFraction.Full.value
        // The delegate is read at tap time, so it may be assigned after createChildren; with no
        // delegate set, taps do nothing.
        this.tapHandler = {
            delegate?.onStemTapped(stem)
        }
        this.appendChild(linkText)
    }

    /**
     * Removing the observer here stops App from restyling a detached view.
     */
    override fun onDetachedFromWindow() {
        App.removeObserver(this)
        super.onDetachedFromWindow()
    }
}
