package com.calbeza.racingnavbar

interface NavBarDelegate {
    /**
     * RacingNavBar2 passes a SY code as pageData and its prior selectedPageData as previousItem.
     */
    fun racingNavBarItemSelected(pageData: String, animate: Boolean, previousItem: String = "")
}
