/*
 * Callbacks that VideoBetChromeClient invokes after its overlay opens and after it closes.
 */
package com.calbeza.videobetmodule

interface VideoBetDelegate {
    fun onVideoBetOpened();
    fun onVideoBetClosed();
}
