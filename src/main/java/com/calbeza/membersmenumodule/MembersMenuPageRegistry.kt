/*
 * Read-only map from string codes "1" through "8" to page view classes; OfferCardView,
 * OfferCardView2 and OfferCardView3 are separate entries.
 */
package com.calbeza.membersmenumodule

internal object MembersMenuPageRegistry {
    val pageTypes = mapOf(
        "1" to StemSummaryItem::class,
        "2" to OfferView::class,
        "3" to OfferCardView::class,
        "4" to OfferCardView2::class,
        "5" to OfferSectionView::class,
        "6" to InPlayOfferView::class,
        "7" to ReferralOfferView::class,
        "8" to OfferCardView3::class
    )
}
