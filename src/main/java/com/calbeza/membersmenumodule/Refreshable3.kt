/*
 * Contract for anything that can be asked to refresh itself.
 */
package com.calbeza.membersmenumodule

interface Refreshable3 {
    fun refresh()
}
