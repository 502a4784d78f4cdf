package com.calbeza.gen6.data

/**
 * The session settings sent by the server as the sports configuration's flashvars. One instance
 * lives in DataRegistry.userSettings; SportsConfiguration fills it on every parse, and the pull
 * and push requests read the language, zone and country filters from it.
 */
class UserSettings {
    var timeoutSeconds: Float = 0f
    var inactivityTimeout: String? = null
    var oddsFormat: OddsFormat = OddsFormat.Fractional
    var languageId: String = ""
    var zoneId: String = ""
    var loggedIn: Boolean = false
    var lastLoginTime: String? = null
    var clockFormat: ClockFormat = ClockFormat.HOURS_24

    var currencyCode: String = "GBP"
    var currencyId: String? = null
    // First character of the currency symbol.
    var currencyPrefix: Char? = null
    var currencyDecimalSeparator: Char? = null

    var countryGroupId: String = "UK"
    var countryId: String = ""
    var countryStateId: String = ""
    var countryCode: String = "--"
    var countryStateCode: String? = null
    var registeredCountry: String? = null
    var filterMode: FilterMode? = null
    // Hierarchical filters send the parent ids as well (cgid for a country, cgid and ctid for a
    // state).
    var useHierarchicalFilter: Boolean = false

    var depositTypeId: Int = 0
    var playerType: PlayerType? = null
    // Bit flags of the promotions the customer is excluded from (USER_OFFER_STATUS).
    var promoFlags: Int = 0
    var customerType: GroupLevel? = null
    var customerTypeCode: Int = 1
    var betTimeLeft: Int = 0
    var eachwayStake: String? = null
    var telephoneBettingId: String? = null
    var geoComplyId: String? = null
    var restrictedBetting: Boolean = false
    var codiceFiscale: String? = null
    var domainUrl: String? = null
    var pageData: String? = null
    var userBreaches: Boolean = false
    var enabledMatchLiveClassifications: Array<String> = arrayOf()
    var launchNemid: Boolean = false
    var phoneNumber: String? = null
}
