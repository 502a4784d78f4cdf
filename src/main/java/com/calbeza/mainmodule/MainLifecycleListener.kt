package com.calbeza.mainmodule

import android.content.res.Configuration

/**
 * None of the three has a default body, so implementers must handle all of them.
 */
interface MainLifecycleListener {
    fun onPause()
    fun onResume()
    fun onConfigurationChanged(config: Configuration)
}
