/*
 * Shows one event alert subscription as a 45-high, full-width row: a cross icon, the subscription
 * text, a live label when the event is in play, and a divider when there is page data. Taps on the
 * row and on the cross go to the EventAlertHandler delegate. The layout pass fits the label
 * between the cross and the divider and places the live label after the text.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LabelView
import com.calbeza.gen6.ui.TapEvent
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.WidthFraction
import com.calbeza.pushnotificationslib.EventAlertsResponse

class SubscriptionRowView(context: Context, private val delegate:EventAlertHandler): ValidatedLayout(context) {

    /**
     * Row taps are forwarded only for subscriptions with page data, which are the same rows that
     * show a divider.
     */
    private var rowTapHandler: ((TapEvent) -> Unit)? = { _ ->
        subscription?.let { sub ->
            if (sub.pageData.isNotEmpty()) {
                delegate.onEventAlertSubscription(sub)
            }

        }
    }

    override var tapHandler: ((TapEvent) -> Unit)?
        get() = rowTapHandler
        set(value) { rowTapHandler = value }

    /**
     * This must be set before createChildren runs. Otherwise no children are added, and the layout
     * pass returns early.
     */
    var subscription: EventAlertsResponse.EventAlertClassification.EventAlertSubscription? = null
    var classificationId: Int? = null
    private val label = LabelView(context)
    private val crossIcon = CrossIcon(context)
    private val divider = DividerView(context)
    private val liveLabel = LiveLabel(context)

    companion object {
        // The style is built once on first use and shared by all rows.
        private val defaultTextFormat = lazy {
            TextStyle(Typeface.DEFAULT, 13f, ThemeColors.gunmetal, Gravity.Natural)
        }

        fun getTextFormat() = defaultTextFormat.value
    }

    override fun createChildren() {
        subscription?.let {
            markTransparent()
            percentWidth = WidthFraction.Full.value
            height = 45f 

            label.autoSizeToTextHeight = true
            label.autoSizeToTextWidth = true

            label.textFormat = getTextFormat()
            label.text = it.text

            appendChild(crossIcon)
            // The cross hands the whole row to the delegate, so the delegate can read both the
            // subscription and classificationId.
            crossIcon.tapHandler = {
                delegate.onEventAlertUpdate(this)
            }

            appendChild(label)

            if (it.isInPlay) appendChild(liveLabel)

            if (it.pageData.isNotEmpty()) appendChild(divider)

        }

    }
    override fun onLayoutRequested() {
        val sub = subscription ?: return

        // The label starts at the cross icon's right edge. The live label sits 5 after the text,
        // and the divider sits 5 in from the right edge.
        label.x = crossIcon.let { it.x + it.width }
        liveLabel.y = label.height / 2 - liveLabel.height / 2
        liveLabel.x = label.x + label.formatter.width + 5f
        divider.x = width - divider.width - 5f

        // This simplifies to divider.x - label.x. For example, a width of 300, a cross of width 30
        // at x 0 and a divider of width 10 give a divider.x of 285 and a labelWidth of 255.
        val labelWidth = width - label.x - (width - divider.x)

        // Without a live label, the text gets a fixed width equal to the full space up to the
        // divider.
        if (!sub.isInPlay) {
            label.autoSizeToTextWidth = false
            label.width = labelWidth
        }

        else {
            // When the text and the live label overflow the space, the text is narrowed by the
            // live label's text width, and the live label moves to the label's new right edge.
            if (label.width + liveLabel.width > labelWidth) {
                label.autoSizeToTextWidth = false
                label.width = labelWidth - liveLabel.formatter.width
                liveLabel.x = label.x + label.width
            }
        }

        // Only the horizontal positions are set above, so each child is centred vertically last.
        alignOps.centerVertically(this, crossIcon)
        alignOps.centerVertically(this, label)
        alignOps.centerVertically(this, divider)
        alignOps.centerVertically(this, liveLabel)
    }
}
