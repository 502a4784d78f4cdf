/*
 * Contract with two no-argument hooks, onOpen and onClose, for implementers.
 */
package com.calbeza.footermodule

interface FooterCallbacks {
    fun onOpen()
    fun onClose()
}
