/*
 * Maps stem codes to the view classes that MarketGroupItem builds through their primary
 * constructor; "rb" and "rdu" share one class.
 */
package com.calbeza.racingswitcher

val viewRegistry = mapOf(
    "rb" to SwitcherStemPanel::class,
    "rc" to RaceSwitcherView2::class,
    "rdu" to SwitcherStemPanel::class,
)
