/*
 * Deferred action that builds a background and snapshot for a card, but only if no newer
 * navigation has begun since the action was created.
 */
package com.calbeza.cardstack

private class NavigateToCardAction(
    private val cardStack: CardStack,
    private val card: CardPage,
    private val url: String
) : () -> Unit {
    /**
     * The ID is captured at construction, so invoke can detect a navigation that began after this
     * action was queued.
     */
    private val navigationID = cardStack.navigationID

    override fun invoke() {
        if (cardStack.navigationID != navigationID) return
        val bg = card.createBackground(cardStack.context)
        card.slideState.snapshotCache.createSnapshot(url, bg, cardStack.webView.scrollOffset, cardStack.webView.currentURL)
    }
}
