/*
 * Stateless helpers that turn a card's slide progress and slide offset into layout changes.
 * applySlideProgress records the progress on the card's slideState and notifies the card. It then
 * places the card vertically and scales, shifts, blends and rounds its screenshot from that same
 * progress. applySlideOffset forwards an offset to the card's slideTo only when the needed
 * neighbouring topics exist. The two integer helpers flip a value's sign for the right side or
 * return its magnitude.
 */
package com.calbeza.cardstack

import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.TopicMessageParser
import com.calbeza.gen6.ui.Easings4
import com.calbeza.gen6.ui.ValidatedLayout
import com.calbeza.gen6.ui.y
import com.calbeza.sportsbook.App

object CardStackHelper {
    val logger = TopicMessageParser("CardStack")
    val ZERO = 0

    fun applySlideProgress(progress: Float, card: CardPage) {
        layoutSlide(progress, card)
    }
    private fun layoutSlide(progress: Float, card: CardPage) {
        val nP = progress
        // The drag is recorded and reported before any early return, so onDrag runs even when no
        // screenshot exists.
        card.slideState.dragDistance = nP
        card.onDrag(nP)
        val originalY = card.slideState.computeTopOffset()
        val endY = 1f
        // For example, with velocity 0.25 and a top offset of 200, curY is 150.
        val curY = (endY - card.slideState.velocity) * originalY
        val bottomPadding = 45f
        val natHeight = (App.heightDp - (curY + App.leftInset + bottomPadding))
        // Without a screenshot the card's position and all snapshot styling below are left
        // unchanged.
        val snapshot1 = card.screenshot ?: return
        // At progress 0 the card sits natHeight below curY, and at progress 1 it lands exactly on
        // curY.
        card.y = curY + natHeight * (endY - nP)
        snapshot1.pivotX = App.usableWidth/2f * ValidatedLayout.density
        DataRegistry.dataSource?.editBetsModule?.spacing = nP
        // s shrinks linearly, from 1 at progress 0 to 0.88 at progress 1.
        val s = endY - nP * 0.12f
        snapshot1.blend = Easings4.exponentialIn(nP)
        snapshot1.translationX = s
        snapshot1.translationY = s
        snapshot1.scaleY = s
        snapshot1.scaleX = s
        // Both branches replace the translationY set just above.
        if (card.slideState.contentWidth != 0) {
            val end = (card.slideState.contentWidth  - 2f) * nP
            snapshot1.translationY = 0 - end
            snapshot1.pivotY = if(card is RacingCardView) card.height * ValidatedLayout.density else 0f
        } else {
            snapshot1.pivotY = snapshot1.height * ValidatedLayout.density / 2.5f
            snapshot1.translationY = if (App.leftInset > 0) -(2 * nP ) else -((App.topInset + 2)* nP)
        }
        // This equals 7 times the progress, for example 3.5 at progress 0.5.
        snapshot1.cornerRadius = 0 - (nP * -7f)
    }

    fun applySlideOffset(offset: Float, card: CardPage, animate: Boolean) {
        updateSlideOffset(offset, card, animate)
    }
    private fun updateSlideOffset(offset: Float, card: CardPage, animate: Boolean) {
        // && binds tighter than ||, so a RacingCardView always slides. For other cards, offset 0
        // needs both left and right topics, while an offset of 0.3 needs only a right topic.
        if ((card.slideState.topics.left != null || offset > 0) && (card.slideState.topics.right != null || offset < 0) || card is RacingCardView) {
            card.slideTo(offset, animate)
        }
    }
    fun applyDirection(value: Int, direction: CardStackScrollState.Side): Int {
        if(direction == CardStackScrollState.Side.Right) {
            return value * -1
        }
        return value
    }
    fun absoluteValue(value:Int):Int {
        // Int.MIN_VALUE negates to itself, so that input comes back negative.
        if (value < 0) return value * -1
        return value
    }
}
