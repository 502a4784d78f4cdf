package com.calbeza.tabbarmodule

/**
 * Callbacks a delegate implements to select or reset the My Bets tab.
 */
interface MyBetsTabCallbacks {

    fun onMyBetsSelected(me: MyBetsTab)

    fun resetMyBets()

}
