/*
 * Callbacks the members menu bar sends for its close and clear-all taps.
 */
package com.calbeza.membersmenumodule

interface MembersMenuListener2{
    fun onClose()
    fun onClearAll()
}
