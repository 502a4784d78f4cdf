/*
 * Bold, centred 10-point text label, 16 high, whose width follows its text; after the base
 * children are created it calls onChanged with "ipoffer" for the members menu module.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import android.graphics.Typeface
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.ui.Gravity
import com.calbeza.gen6.ui.TextStyle
import com.calbeza.gen6.util.ModuleName
import app.theme.ThemeColors

internal class IpOfferLabel(context: Context) : ContextualView(context) {

    override fun createChildren() {
        autoSizeToTextWidth = true
        height = 16f

        textFormat = TextStyle(Typeface.DEFAULT_BOLD, 10f, ThemeColors.sooty, Gravity.Center)

        super.createChildren()

        onChanged("ipoffer", ModuleName.MembersMenuModule)
    }

}
