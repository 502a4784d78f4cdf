/*
 * Deferred action that removes one card from the stack and releases everything it holds. It stops
 * the shared countdown timer, drops the card from the stack's list, and detaches the card, its
 * screenshot and its background. It then clears the card's delegate, animation and snapshot cache.
 * Afterwards it restores the Card style and either schedules bringing the new top card to the
 * front or resets the web view's scroll indicator insets.
 */
package com.calbeza.cardstack

import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.LayoutStyle
import com.calbeza.cardstack.CardStack.BringCardToFrontAction
import com.calbeza.gen6.util.CountdownTimer
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.validation.ValidationManager
import kotlin.jvm.internal.Ref

private class ClearCardStackAction(
    private val timerRef: Ref.ObjectRef<CountdownTimer?>,
    private val cardStack: CardStack,
    private val card: CardPage
) : () -> Unit {
    override fun invoke(){
        timerRef.element?.stop()
        cardStack.cards.forEach {
            if (it == card) {
                cardStack.cards.remove(it)
                // onShow is called only on a card that matched and was removed.
                it.onShow()
            }
        }
        (card as ValidatedLayout).detach()
        card.screenshot?.snapshot?.preserve = false
        card.screenshot?.detach()
        card.screenshot = null
        card.blackground?.detach()
        card.blackground = null
        card.delegate = null
        card.slideState.animation = null
        card.slideState.snapshotCache.clearAll()
        DataRegistry.dataSource?.editBetsModule?.setStyle(LayoutStyle.Card)
        // topCard is read after the removal above.
        val topCard = cardStack.topCard
        val screenshot = topCard?.screenshot
        if (topCard != null && screenshot != null) {
            // This runs later through ValidationManager rather than inline, and only when the top
            // card also has a screenshot.
            ValidationManager.instance.invokeLater(BringCardToFrontAction(topCard, cardStack, screenshot))
        } else {
            cardStack.webView.scrollIndicatorInsets = 0f
        }
    }
}
