/*
 * Declares the callbacks a card-stack observer receives for open, hide, close, refresh and resize
 * events and for key-value parameter changes.
 */
package com.calbeza.cardstack

interface CardStackListener {
    fun onCardOpened()
    fun onCardHidden()
    fun onCardClosed()
    fun onCardRefreshed()
    fun onCardResized()
    fun onCardParamsChanged(key: String, value: String)

    object Defaults {
        fun applyDefaults(listener: CardStackListener) {
        }
    }
}
