/*
 * Names offer detail fields. Each orderId from 0 to 7 equals its declaration position.
 */
package com.calbeza.membersmenumodule

enum class OfferDetailField(val orderId: Int) {
    Title(0),
    Description(1),
    circleProgressTitle(2),
    circleProgressProgress(3),
    circleProgressExpiry(4),
    ClaimBy(5),
    Terms(6),
    OfferCompleted(7);
}
