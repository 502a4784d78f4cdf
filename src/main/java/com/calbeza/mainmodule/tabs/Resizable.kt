/*
 * Contract for views whose height is set from an outside value through onResize.
 */
package com.calbeza.mainmodule.tabs

interface Resizable {
    fun onResize(newHeight: Float)
}
