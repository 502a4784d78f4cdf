/*
 * Declares a single refresh() operation, with no default body, for implementers.
 */
package com.calbeza.membersmenumodule

interface Refreshable {
    fun refresh()
}
