/*
 * Per-frame slide handler that moves a card and its primary snapshot horizontally and derives a
 * normalized offset for applySlideOffset. With a direction width of 100, a value of 30 puts the
 * card at -70 with offset -0.3. A value of -30 puts it at 70 with offset 0.3.
 */
package com.calbeza.cardstack

import com.calbeza.gen6.ui.x
import kotlin.jvm.internal.Ref

private class SlideProgressHandler(
    private val card: CardPage,
    private val offsetRef: Ref.FloatRef,
    private val animate: Boolean
) : (Float) -> Unit {
    override fun invoke(finalValue: Float) {
        card.slideState.snapshotCache.primarySnapshot?.display?.x = finalValue
        // The offset is shared through offsetRef, so the caller can read it back after each frame.
        val dirWidth = (card.width + card.slideState.maxVisibleCards)
        if (finalValue > 0f) {
            card.x = finalValue - dirWidth
            offsetRef.element = ((card.x/dirWidth + 1) * -1)
        } else {
            card.x = finalValue + dirWidth
            offsetRef.element = 1 - (card.x/dirWidth)
        }
        CardStackHelper.applySlideOffset(offsetRef.element, card, animate)
    }
}
