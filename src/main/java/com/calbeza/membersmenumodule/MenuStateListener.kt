package com.calbeza.membersmenumodule

/**
 * Callbacks for menu dismissal and refresh.
 */
internal interface MenuStateListener {

    fun onDismiss2()

    fun onRefresh()
}
