/*
 * The single refresh call that StemObserver makes on its weakly held target.
 */
package com.calbeza.mainmodule

interface Refreshable {
    fun refresh()
}
