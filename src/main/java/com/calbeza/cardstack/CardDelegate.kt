package com.calbeza.cardstack

/**
 * Interface for callbacks from card pages.
 */
interface CardDelegate {
    /**
     * WebPageCardView calls onClose when the switcher selection clears, and onCardOpened on
     * refresh.
     */
    fun onClose()
    fun onSwipeEnabledChanged(enabled: Boolean)
    fun onCardAdded(card: CardPage)
    fun onCardOpened(card: CardPage)

    /**
     * Closes every card at once.
     */
    fun clearCards()

    /**
     * Opens the card fully.
     */
    fun expandCard(card: CardPage)

    /**
     * Slides the card to the next (true) or previous race.
     */
    fun onNavBarItemSelected(forward: Boolean)
}
