package com.calbeza.geocomplymodule

import android.content.Context
import com.calbeza.gen6.ui.LayoutContainer
import com.calbeza.sportsbook.locale.mainmodule.GeoComplyHolder

/**
 * The location check's module in the main screen. A replay (the main module's reload) runs the
 * check for the current user again through GeoComplyHolder (started when logged in, stopped when
 * logged out), then completes.
 */
class GeoComplyModule(context: Context) : LayoutContainer(context) {
    fun replay(completion: () -> Unit) {
        GeoComplyHolder.refresh()
        completion()
    }
}
