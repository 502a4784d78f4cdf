/*
 * HeaderTab whose label is given "mybets"; the call follows super.createChildren, so the label is
 * already styled and attached.
 */
package com.calbeza.mainmodule.tabs.mybets

import android.content.Context
import com.calbeza.gen6.util.ModuleName
import com.calbeza.mainmodule.tabs.HeaderTab

class MyBetsHeaderTab(context: Context): HeaderTab(context) {

    final override fun createChildren() {
        super.createChildren()
        headerText.onChanged("mybets", ModuleName.MainModule)
    }
}
