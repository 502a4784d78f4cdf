package com.calbeza.mainmodule

/**
 * Takes a string and ignores it, behaving the same as IgnoreStringHandler.
 */
internal object UnitStringHandler : (String) -> Unit {
    override fun invoke(it: String) {
    }
}
