/*
 * Maps string keys to members-menu item view classes so a row type can be chosen by key; key "6"
 * has no entry, so looking it up gives null.
 */
package com.calbeza.membersmenumodule

import kotlin.reflect.KClass

object ComponentRegistry {
    val registry: Map<String, KClass<out Any>> = mapOf(
        "1" to LanguageSelectionItem::class,
        "2" to TimezoneSettingsItem::class,
        "3" to OddsPreferenceItem::class,
        "4" to InactivityTimeDropdown::class,
        "5" to FingerprintToggleRow::class,
        "7" to LoginSwitchItem::class,
        "8" to BalanceSwitchView::class,
        "9" to SkipConfirmBetItem::class
    )
}
