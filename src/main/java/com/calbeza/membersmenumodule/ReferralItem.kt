/*
 * Lists the referral screen's items, each with an explicit order from 0 to 9.
 */
package com.calbeza.membersmenumodule

enum class ReferralItem(val order: Int) {
    BannerInviteFriends(0),
    Terms(1),
    YourCode(2),
    Share(3),
    ReferAFriend(4),
    Description(5),
    ReferralsRemaining(6),
    AmountEarned(7),
    OfferCompleted(8),
    ReferAFriendAllCaps(9)
}
