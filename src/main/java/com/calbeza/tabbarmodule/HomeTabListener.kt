/*
 * Receives the home tab after a tap on it completes.
 */
package com.calbeza.tabbarmodule

interface HomeTabListener {
    fun onHomeTabChanged(homeTab: HomeTab)
}
