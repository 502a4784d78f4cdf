/*
 * A deposit button variant that shows a logo beside a centered label and keeps its background
 * clear. onLayoutRequested lets the base layout run first, then aligns the logo and places it just
 * left of the label text. onCreateChildren picks the label text depending on whether depositValue
 * is empty.
 */
package com.calbeza.quickdepositmodule

import android.content.Context
import app.theme.ThemeColors
import com.calbeza.gen6.ui.BitmapView
import com.calbeza.gen6.util.ModuleName

internal class DepositInfoView(context: Context, delegate: DepositActions): QuickDepositView(context, delegate) {

    private val logo = BitmapView(context).apply {
        name = "depositinfo/Google_G_Logo.png"
        resizeBitmap(20.0f, 20.0f)
    }

    override fun createChildren() {
        super.createChildren()
        appendChild(logo)
        label.textFormat = QuickDepositSection.labelCenter
        border.color = ThemeColors.ivory
    }

    override fun onLayoutRequested() {
        super.onLayoutRequested()

        label.x = logo.width - 5f
        alignOps.align(this, logo)

        val labelWidth = label.formatter.width
        // Puts the logo right before the centered text, overlapping it by 5. For example, width
        // 200, text width 100 and logo width 20 give (200 - 100) / 2 - 20 + 5 = 35.
        logo.x = ((this.width - labelWidth)/2) - logo.width + 5f

        // Current and target colors are both set to clear and repainted after every layout,
        // overriding whatever the base class set.
        background.currentColor = ThemeColors.clear
        background.targetColor = ThemeColors.clear
        background.invalidateGraphics()
    }

    /**
     * Empty override, so no background color animation plays for this view.
     */
    override fun animateBackgroundColor(){

    }

    override fun onCreateChildren() {
        if (this.depositValue.isNotEmpty()) {
            // With a value, a space and the value are appended to the localized "pay" text, and
            // the border is hidden.
            label.onChangedWithTransform("pay", ModuleName.QuickDepositModule) {"$it ${this.depositValue}"}
            border.visible = false
        } else {
            label.onChanged("pay", ModuleName.QuickDepositModule)
        }
    }

}
