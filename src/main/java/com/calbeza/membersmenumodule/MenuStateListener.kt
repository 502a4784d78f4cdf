/*
 * Callbacks to clear all menu state or refresh it.
 */
package com.calbeza.membersmenumodule

interface MenuStateListener {

    fun onClearAll()

    fun onRefresh()
}
