/*
 * Shows the user's balance as a bold amount label above a localized caption, and refreshes it
 * whenever the balance data source calls onBalanceChanged. createChildren styles and adds both
 * children and registers this view as a delegate. It then pushes the current balance through
 * onBalanceChanged once. Later changes to a different balance string play a color flash and a
 * delayed scale pulse, while a repeated value only reformats the text. lastValue and firstUpdate
 * are the only state carried between calls.
 */
package com.calbeza.quickdepositmodule

import android.content.Context
import android.graphics.Typeface
import app.theme.ThemeColors
import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.ui.ArgbColor
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.LabelView
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.gen6.ui.TextFormat
import com.calbeza.gen6.ui.tween
import com.calbeza.gen6.ui.verticalLayout
import com.calbeza.gen6.util.BalanceData
import com.calbeza.gen6.util.BalanceDelegate
import com.calbeza.gen6.util.CurrencyFormat
import com.calbeza.gen6.util.ModuleName

class BalanceView(context: Context): LayoutContainer(context), BalanceDelegate{

    /**
     * Raw balance string from the previous call, compared with the new one to decide whether to
     * animate.
     */
    private var lastValue: String? = null
    /**
     * Stays true until an onBalanceChanged call gets past the early return, so the value pushed
     * from createChildren shows without animation.
     */
    private var firstUpdate = true

    private val amountLabel = LabelView(context)
    private val captionView = ContextualView(context)

    override fun onBalanceChanged(model: BalanceData) {
        // Same value as last time refreshes the text and returns without touching state. If the
        // first balance is null it equals the initial lastValue, so firstUpdate stays true and the
        // first non-null value also arrives without animation.
        if(lastValue == model.balance){
            amountLabel.text = CurrencyFormat.format(CurrencyFormat.formatCurrency(model.balance ?: ""))
            return
        }
        // Equal values already returned above, so only the firstUpdate check decides here.
        if (!firstUpdate && model.balance != lastValue) {
            // Color flash: progress runs linearly from 1 to 0 over 0.2 seconds, interpolating
            // between steel and tan, then a second tween runs it back from 0 to 1. Each frame
            // replaces the whole text format with bold 22pt natural-aligned text.
            tween(
                setter = { progress ->
                    amountLabel.textFormat = TextFormat(
                        typeface = Typeface.DEFAULT_BOLD,
                        fontSize = 22f,
                        color = ArgbColor.interpolate(ThemeColors.steel, ThemeColors.tan, progress),
                        alignment = Gravity.Natural
                    )
                },
                from = { 1f },
                to = { 0f },
                duration = 0.2f,
                easing = { it }
            ).then {
                tween(
                    setter = { progress ->
                        amountLabel.textFormat = TextFormat(
                            typeface = Typeface.DEFAULT_BOLD,
                            fontSize = 22f,
                            color = ArgbColor.interpolate(ThemeColors.steel, ThemeColors.tan, progress),
                            alignment = Gravity.Natural
                        )
                    },
                    from = { 0f },
                    to = { 1f },
                    duration = 0.2f
                )
            }

            // Scale pulse waits 1 second, grows to 1.1 over 0.2 seconds, then shrinks back to 1,
            // so it starts after the 0.4 second color flash has ended.
            tween(
                setter = { scale ->
                    amountLabel.scaleX = scale
                    amountLabel.scaleY = scale
                },
                from = { 1f },
                to = { 1.1f },
                duration = 0.2f,
                delay = 1f
            ).then {
                tween(
                    setter = { scale ->
                        amountLabel.scaleX = scale
                        amountLabel.scaleY = scale
                    },
                    from = { 1.1f },
                    to = { 1f },
                    duration = 0.2f
                )
            }
        }

        // A null balance is formatted from an empty string.
        amountLabel.text = CurrencyFormat.format(CurrencyFormat.formatCurrency(model.balance ?: ""))
        lastValue = model.balance
        firstUpdate = false
    }

    override fun createChildren() {
        layout = verticalLayout(top = 1f)
        percentWidth = 1f

        amountLabel.textFormat = QuickDepositPanel.largeBoldStyle()
        captionView.textFormat = QuickDepositPanel.smallStyle()

         amountLabel.autoSizeToTextWidth = true
        amountLabel.autoSizeToTextHeight = true
        captionView.autoSizeToTextWidth = true
        captionView.autoSizeToTextHeight = true
        captionView.onChanged("balance", ModuleName.QuickDepositModule)

        // After this registration, later balance changes reach onBalanceChanged through the data
        // source.
        DataRegistry.user.balanceData.addDelegate(this)

        contentDescription = "qdhb"

        appendChild(amountLabel)
        appendChild(captionView)

        // Calls onBalanceChanged directly with the current data, so the label is filled without
        // waiting for a change.
        DataRegistry.user.balanceData.let{
            onBalanceChanged(it)
        }
    }

}
