package com.calbeza.mainmodule

import android.content.res.Configuration

/**
 * The main screen's events for the view that holds it (its delegate). None of the three has a
 * default body, so implementers must handle all of them. The configuration callback is not named
 * onConfigurationChanged, which every View already has.
 */
interface MainLifecycleListener {
    fun onStartupComplete()
    fun onDetachView()
    fun onConfigurationChange(config: Configuration)
}
