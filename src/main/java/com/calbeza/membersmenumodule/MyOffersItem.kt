/*
 * Wraps a contextual view for the "myoffers" value. The width is re-fitted to the formatted text
 * plus 25 the first time children are built after each value change.
 */
package com.calbeza.membersmenumodule

import android.content.Context
import com.calbeza.gen6.ui.ContextualView
import com.calbeza.gen6.util.ModuleName

internal class MyOffersItem(context: Context): ContextualView(context) {

    var offersLoaded = false

    override fun createChildren() {
        super.createChildren()
        // The transform passes the value through unchanged. Its only job is to clear the flag so
        // the next build re-fits the width.
        onChangedWithTransform("myoffers", ModuleName.MembersMenuModule) {
            offersLoaded = false
            it
        }
    }

    override fun onCreateChildren() {
        super.onCreateChildren()
        if (!offersLoaded) {
            offersLoaded = true
            width = (formatter.width + 25).toFloat()
        }
    }
}
