/*
 * A hold on the in-play tab calls refresh first, then changed.
 */
package com.calbeza.tabbarmodule

interface InPlayTabListener {
    fun onInPlayTabChanged(inPlayTab: InPlayTab)

    fun onInPlayTabRefresh()
}
