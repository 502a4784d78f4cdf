/*
 * Text item that calls onChanged with the key "eventalerts" for the members menu module, then adds
 * 10 of left padding, uses MembersMenuBar.regularStyle and sizes itself to its text.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.util.ModuleName

internal class EventAlertsItem(context: Context) : ContextualView(context) {

    override fun createChildren() {
        super.createChildren()
        onChanged("eventalerts", ModuleName.MembersMenuModule)
        paddingLeft = 10f
        textFormat = MembersMenuBar.regularStyle
        autoSizeToTextWidth = true
        autoSizeToTextHeight = true
    }

}
