package com.calbeza.membersmenumodule

interface MembersMenuListener {
    fun onCloseClicked()
    fun onDepositClicked()
    fun onWithdrawClicked()
    fun onProfileClicked()
    fun onSettingsClicked()
    fun onMessagesClicked()
    fun onOfferSelected(offer: OfferCardView2)
    fun onLogoutClicked()
    fun onBackClicked()
    fun onHelpClicked()
    fun onOffersClicked()
}
