package com.calbeza.mainmodule.tabs.mybets.legacy

import android.content.Context
import com.calbeza.gen6.util.ModuleName
import com.calbeza.mainmodule.tabs.legacy.LegacyHeaderTab

/**
 * Tab name (MyBets).
 * @param context The field context.
 */
class LegacyMyBetsHeader(context: Context): LegacyHeaderTab(context) {
    /** @inheritDoc */
    override fun createChildren() {
        // The base children are built first, then the header text is set to the "mybets" key
        // looked up in MainModule strings.
        super.createChildren()
        headerText.onChanged("mybets", ModuleName.MainModule)
    }
}
