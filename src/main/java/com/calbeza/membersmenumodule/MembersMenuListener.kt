package com.calbeza.membersmenumodule

/**
 * What an offer view tells the offers list it sits in (OffersTopicView): its title laid out, its
 * offer resumed or no longer selectable, its removal, and taps that leave the menu.
 */
interface MembersMenuListener {
    fun onStemRefreshed()
    fun onStemReset()
    fun onStemUpdated()
    fun onSecondaryChanged()
    fun onSecondaryTap()
    fun onSecondaryClick()
    fun onOfferAttached(offerView: OfferCardView2)
    fun onPrimaryTap()
    fun onOffersCleared()
    fun onEligibleRemoved()
    fun onOfferRemoved()
}
