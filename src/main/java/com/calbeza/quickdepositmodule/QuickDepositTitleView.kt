/*
 * Stacks a header label above a localized subtitle with a 2-unit gap and listens for balance
 * updates. createChildren registers the view as a balance delegate and then calls onBalanceChanged
 * once with the current data, so subclasses start from the present balance. Subclasses supply the
 * subtitle key through text and can fill the header in onBalanceChanged.
 */
package com.calbeza.quickdepositmodule

import android.content.Context
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.LabelView
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.gen6.util.BalanceData
import com.calbeza.gen6.util.BalanceDelegate
import com.calbeza.gen6.util.ModuleName

internal open class QuickDepositTitleView(context: Context) : LayoutContainer(context), BalanceDelegate {

    val headerText = LabelView(context)
    private var subtitleText = ContextualView(context)

    /**
     * Read once in createChildren, so an override must return its key by then.
     */
    open val text: String = ""

    override fun createChildren() {
        layout = verticalLayout(2f)

        headerText.textFormat = QuickDepositSection.heading
        subtitleText.textFormat = QuickDepositSection.subtitle
        headerText.autoSizeToTextWidth = true
        headerText.autoSizeToTextHeight = true
        subtitleText.autoSizeToTextWidth = true
        subtitleText.autoSizeToTextHeight = true
        subtitleText.onChanged(text, ModuleName.QuickDepositModule)

        DataRegistry.user.balanceData.addDelegate(this)

        appendChild(headerText)
        appendChild(subtitleText)

        // This immediate call gives the current balance without waiting for the first change
        // notification.
        DataRegistry.user.balanceData.let(::onBalanceChanged)
    }

    /**
     * The base class does nothing here; subclasses can override it to update headerText.
     */
    override fun onBalanceChanged(model: BalanceData) {

    }

    override var width: Float = 0.0f
        get() {
            // Width is the wider child plus 50, so a header 120 wide and a subtitle 90 wide give
            // 170; the stored field is never read.
            val view = if (headerText.width > subtitleText.width) headerText else subtitleText
            return view.width + 50
        }
        set(value) {
            field = value
        }
}
