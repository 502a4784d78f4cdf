/*
 * Toggle action for a card's switcher menu. When the menu is open, it restores the web view's
 * scroll from the primary snapshot, resets the card's position and restores the Card style. When
 * the menu is closed, it reloads the card's current topics at the snapshot's location.
 */
package com.calbeza.cardstack

import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.LayoutStyle

private class SwitcherToggleAction(
    private val card: CardPage,
    private val cardStack: CardStack
) : () -> Unit {
    override fun invoke() {
        if (card.switcherMenuOpen) {
            val snapshotCacheCacheItem = card.slideState.snapshotCache.primarySnapshot
            cardStack.webView.setScrollY(snapshotCacheCacheItem?.scroll?.y)
            cardStack.resetCardPosition(card)
            DataRegistry.dataSource?.editBetsModule?.setStyle(LayoutStyle.Card)
        } else {
            val topics = card.slideState.topics.current
            val url = card.slideState.snapshotCache.primarySnapshot?.location
            // Nothing happens unless both the current topics and a snapshot location exist.
            if (topics == null || url == null) return
            card.onUrlChanged(topics, url)
            cardStack.webView.setScrollY(card.slideState.snapshotCache.primarySnapshot?.scroll?.y)
        }
    }
}
