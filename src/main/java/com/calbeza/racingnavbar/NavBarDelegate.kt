package com.calbeza.racingnavbar

interface NavBarDelegate {
    /**
     * RacingNavBar2 passes a SY code as pageData, whether to animate as forward, and its prior
     * selectedPageData as previousPageData.
     */
    fun onItemSelected(pageData: String, forward: Boolean, previousPageData: String = "")
}
