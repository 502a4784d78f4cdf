package com.calbeza.cardstack

/**
 * Delegate protocol for handling tap events in TappableCardView.
 */
interface TapListener {
    /**
     * This is called for each tap on the title in TappableCardView.
     */
    fun onTap()
}
