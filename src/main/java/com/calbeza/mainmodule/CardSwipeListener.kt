/*
 * Callback for reacting to a card stack swipe in a given navigation direction.
 */
package com.calbeza.mainmodule

import com.calbeza.cardstack.CardStack

interface CardSwipeListener {
    fun onSwipe(direction: CardStack.NavigationDirection)
}
