/*
 * Names the modules that own observer registries, and each label equals its constant's name. The
 * companion passes a label-to-constant map to MapLookup for lookup by string.
 */
package com.calbeza.gen6.util

enum class ModuleName(val label: String) {
    HeaderModule("HeaderModule"),
    FooterModule("FooterModule"),
    MembersMenuModule("MembersMenuModule"),
    TabBarModule("TabBarModule"),
    LoginModule("LoginModule"),
    MainModule("MainModule"),
    AtoZMenuModule("AtoZMenuModule"),
    QuickDepositModule("QuickDepositModule"),
    SiteSearchModule("SiteSearchModule"),
    RacingSwitcher("RacingSwitcher"),
    PushNotificationsModule("PushNotificationsModule"),
    CardStack("CardStack"),
    StartupModule("StartupModule"),
    LateralSwitcher("LateralSwitcher"),
    GeoComplyModule("GeoComplyModule");

    /**
     * associateBy keeps the last constant when labels repeat, and all labels here differ.
     */
    companion object : MapLookup<String, ModuleName>(values().associateBy { it.label })
}
