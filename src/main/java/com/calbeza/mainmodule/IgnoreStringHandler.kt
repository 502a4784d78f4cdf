/*
 * Takes a string and does nothing with it, which lets it serve as an empty (String) -> Unit
 * callback.
 */
package com.calbeza.mainmodule

internal object IgnoreStringHandler : (String) -> Unit {
    override fun invoke(it: String) {}
}
