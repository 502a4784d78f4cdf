/*
 * Events the A–Z list reports upward: page requests, topic selections and swipes.
 */
package com.calbeza.atozmenumodule

import com.calbeza.cardstack.CardStack

interface AtoZMenuCallback {
    fun onPageRequested(pageData: String)
    fun onTopicSelected(topicList: String)
    fun onSwipe(direction: CardStack.NavigationDirection)
}
