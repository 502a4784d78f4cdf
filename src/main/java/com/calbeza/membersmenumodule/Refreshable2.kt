/*
 * Single-method contract for objects that expose a refresh() call.
 */
package com.calbeza.membersmenumodule

interface Refreshable2 {
    fun refresh()
}
