/*
 * Lookup table from string feature codes to the MembersMenuView item classes that render them;
 * looking up a code other than "1" to "4" returns null.
 */
package com.calbeza.membersmenumodule

import com.calbeza.membersmenumodule.MembersMenuView.AlertsListItem
import com.calbeza.membersmenumodule.MembersMenuView.AutoCashoutToggleItem
import com.calbeza.membersmenumodule.MembersMenuView.FreeBetToggleItem
import com.calbeza.membersmenumodule.MembersMenuView.WinningBetsToggleItem
import kotlin.reflect.KClass

internal object FeatureTypeRegistry {
    val featureTypes: Map<String, KClass<*>> = mapOf(
            "1" to WinningBetsToggleItem::class,
            "2" to AutoCashoutToggleItem::class,
            "3" to AlertsListItem::class,
            "4" to FreeBetToggleItem::class
    )
}
