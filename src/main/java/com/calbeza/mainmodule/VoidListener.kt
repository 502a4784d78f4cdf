/*
 * No-argument callback that tells a listener something has updated.
 */
package com.calbeza.mainmodule

interface VoidListener {
    fun notifyUpdate()
}
