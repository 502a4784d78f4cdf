/*
 * Maps string keys to the switcher class used for each key. Several keys share one class, and
 * every class must be a subtype of BaseLateralSwitcher.
 */
package com.calbeza.lateralswitcher

import kotlin.reflect.KClass

object MessageTypes {

    /**
     * Each of the 25 keys appears once, so no put overwrites another. Keys match only as exact
     * strings, and Map.get returns null for any key not listed.
     */
    val types : Map<String, KClass<out BaseLateralSwitcher>> = buildMap {
        put("1", LateralSwitcher3::class)
        put("8", LateralSwitcherItem3::class)
        put("12", LateralSwitcherItem3::class)
        put("14", LateralSwitcher3::class)
        put("15", LateralSwitcher3::class)
        put("16", LateralSwitcher3::class)
        put("17", LateralSwitcher3::class)
        put("18", LateralSwitcherItem3::class)
        put("19", LateralSwitcherItem3::class)
        put("35", LateralSwitcherItem3::class)
        put("78", LateralSwitcherItem3::class)
        put("84", LateralSwitcherItem3::class)
        put("117", LateralSwitcherItem3::class)
        put("147", LateralSwitcherItem3::class)

        put("3", LateralSwitcherItem4::class)

        put("13", LateralSwitcherItem6::class)
        put("66", LateralSwitcherItem6::class)
        put("107", LateralSwitcherItem6::class)

        put("91", LateralSwitcherItem7::class)
        put("92", LateralSwitcherItem7::class)
        put("94", LateralSwitcherItem7::class)
        put("95", LateralSwitcherItem7::class)

        put("151", LateralScoreItem::class)

        put("36", LateralSwitcherItem2::class)
        put("75", LateralSwitcherItem2::class)
    }
}
