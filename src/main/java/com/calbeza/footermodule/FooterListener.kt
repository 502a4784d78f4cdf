package com.calbeza.footermodule

/**
 * Single-method contract; notifyChanged carries no data about what changed.
 */
interface FooterListener {
    fun notifyChanged()
}
