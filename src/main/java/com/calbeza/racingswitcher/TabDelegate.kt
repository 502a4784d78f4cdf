/*
 * Receives page data and tapped items, which MarketGroupItem forwards here.
 */
package com.calbeza.racingswitcher

interface TabDelegate {

    fun setPageData2(pageData: String)
    fun addItem(item: SwitchItem)

}
