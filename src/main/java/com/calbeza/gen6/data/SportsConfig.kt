/*
 * Parses a sports configuration JSON payload into typed, nullable properties, all in one pass
 * during construction. The init block takes the "flashvars" object, walks its keys, and for each
 * key it knows stores the value using the org.json getter that matches the property's type. Keys
 * it does not know are ignored, and keys that are absent leave their property null. Two private
 * helpers handle special cases: getNonEmptyString turns an empty string into null, and toNestedMap
 * turns a nested JSON object into a Kotlin map for V9.
 */
package com.calbeza.gen6.data

import java.util.regex.Pattern
import org.json.JSONObject

/**
 * Construction fails with a JSONException if the payload is not valid JSON, has no "flashvars"
 * object, or holds a value of the wrong type for its key, so callers never get a partly parsed
 * instance.
 */
class SportsConfig(sportsConfigPayload: String) {
    /**
     * Every property starts as null and stays null unless its exact key appears in flashvars, so a
     * null here means the key was absent rather than false, zero or empty.
     */
    var sessionId: String? = null
    var registeredCountryCode: String? = null
    var restrictedBettingEnabled: String? = null
    var frequentClassifications: String? = null
    /**
     * Read with getInt, so a value that is not a number or numeric text aborts parsing.
     */
    var currencyMinSepValue: Int? = null
    var userOfferStatus: Int? = null
    var telephoneBettingId: String? = null
    var regulatoryHeaderRequired: Boolean? = null
    var exclusionLevel: String? = null
    var activityLimitSessionLength: String? = null
    var currencyPluralSymbol: String? = null
    var myTeams: String? = null
    /**
     * Null both when the key is missing and when its value is an empty string, because
     * getNonEmptyString folds the two cases together.
     */
    var favouriteIpFixtures: String? = null
    var loadQd: Boolean? = null
    var loggedIn: Boolean? = null
    var customerType: String? = null
    var currencyPrefixSymbol: Boolean? = null
    var languageId: String? = null
    var activityLimit: String? = null
    var timeFormat: String? = null
    var currencySpaceRequired: Boolean? = null
    var activityLimitLockout: String? = null
    var launchNemid: Boolean? = null
    var countryStateId: String? = null
    var currencySymbol: String? = null
    var ofq21: String? = null
    /**
     * Built by stripping brackets and quotes from the list text and then splitting it. It is not
     * filtered, so empty entries remain, unlike enabledSports.
     */
    var enabledMatchLiveClassifications: Array<String>? = null
    var phoneNumber: String? = null
    var tzam: String? = null
    var tzi: String? = null
    var zid: String? = null
    var tza: String? = null
    var tdn: String? = null
    /**
     * Filled from the V9 object by toNestedMap, so any nested object inside it appears as a map
     * rather than a JSONObject.
     */
    var v9Map: Map<String, Int>? = null
    var betTimeLeft: Int? = null
    var currencyCode: String? = null
    var marketGroupPreferences: String? = null
    var oddsType: String? = null
    var leagueTables: String? = null
    var countryGroupId: String? = null
    var countryStateCode: String? = null
    var lastLoginTime: String? = null
    var geoComplyId: String? = null
    var inactivityTimeout: String? = null
    var isAusDomain: String? = null
    var isDst: String? = null
    var pageData: String? = null
    var favouriteIpCompetitions: String? = null
    var favouriteClassifications: String? = null
    var currencyGroupSeparator: String? = null
    var currencyId: String? = null
    var displayGroupId: Int? = null
    var userBreachesRequired: Boolean? = null
    var timeLeft: String? = null
    var userName: String? = null
    var codiceFiscale: String? = null
    var countryCode: String? = null
    var depositType: String? = null
    var eachwayStake: String? = null
    var activityLimitTimeout: String? = null
    var currencyDecimalSeparator: String? = null
    var winStake: String? = null
    var domainUrl: String? = null
    var membersUrl: String? = null
    var secondAuth: Boolean? = null
    var baseDepositType: String? = null
    var playerType: String? = null
    var customerTypeCode: Int? = null
    var filterMode: String? = null
    /**
     * Empty pieces are filtered out, so an empty ENABLED_SPORTS string gives an empty list, not
     * null.
     */
    var enabledSports: List<String>? = null
    var enabled: Boolean? = null
    var excludedPages: String? = null

    /**
     * Parsing stops at the first getter that throws, and the constructor does not catch the
     * exception, so one bad value rejects the whole payload.
     */
    init {
        val json = JSONObject(sportsConfigPayload)
        val flashvars = json.getJSONObject("flashvars")

        // Assignments follow the iteration order of flashvars.keys(). Each key can set only one
        // property, so that order does not change the result.
        for (key in flashvars.keys()) {
            // Matching is exact and case-sensitive, which is why mixed-case keys such as
            // "CountryCode" and "GeoComplyId" are written exactly as sent. The when has no else
            // branch, so unlisted keys do nothing.
            when (key) {
                "SESSION_ID" -> sessionId = flashvars.getString(key)
                "REGISTERED_COUNTRY_CODE" -> registeredCountryCode = flashvars.getString(key)
                "RESTRICTED_BETTING_ENABLED" -> restrictedBettingEnabled = flashvars.getString(key)
                "FREQUENT_CLASSIFICATIONS" -> frequentClassifications = flashvars.getString(key)
                "CURRENCY_MIN_SEP_VALUE" -> currencyMinSepValue = flashvars.getInt(key)
                "USER_OFFER_STATUS" -> userOfferStatus = flashvars.getInt(key)
                "TelephoneBettingId" -> telephoneBettingId = flashvars.getString(key)
                "REGULATORY_HEADER_REQUIRED" -> regulatoryHeaderRequired = flashvars.getBoolean(key)
                "EXCLUSION_LEVEL" -> exclusionLevel = flashvars.getString(key)
                "ACTIVITY_LIMIT_SESSION_LENGTH" -> activityLimitSessionLength = flashvars.getString(key)
                "CURRENCY_PLURAL_SYMBOL" -> currencyPluralSymbol = flashvars.getString(key)
                "MY_TEAMS" -> myTeams = flashvars.getString(key)
                "FAVOURITE_IPFIXTURES" -> favouriteIpFixtures = getNonEmptyString(flashvars, key)
                "LOAD_QD" -> loadQd = flashvars.getBoolean(key)
                "LOGGED_IN" -> loggedIn = flashvars.getBoolean(key)
                "CUSTOMER_TYPE" -> customerType = flashvars.getString(key)
                "CURRENCY_PREFIX_SYMBOL" -> currencyPrefixSymbol = flashvars.getBoolean(key)
                "LANGUAGE_ID" -> languageId = flashvars.getString(key)
                "ACTIVITY_LIMIT" -> activityLimit = flashvars.getString(key)
                "TIME_FORMAT" -> timeFormat = flashvars.getString(key)
                "CURRENCY_SPACE_REQUIRED" -> currencySpaceRequired = flashvars.getBoolean(key)
                "ACTIVITY_LIMIT_LOCKOUT" -> activityLimitLockout = flashvars.getString(key)
                "LAUNCH_NEMID" -> launchNemid = flashvars.getBoolean(key)
                "COUNTRY_STATE_ID" -> countryStateId = flashvars.getString(key)
                "CURRENCY_SYMBOL" -> currencySymbol = flashvars.getString(key)
                "OFQ21" -> ofq21 = flashvars.getString(key)
                "CountryCode" -> countryCode = flashvars.getString(key)
                "ENABLED_MATCH_LIVE_CLASSIFICATIONS" -> {
                    val raw = flashvars.getString(key)
                    // Strip brackets and quotes from the list text before splitting on commas
                    val cleaned = Pattern.compile("[\\[\"\\]]").matcher(raw).replaceAll("")
                    // For example, ["FOOT","TENN"] is cleaned to FOOT,TENN and becomes ["FOOT",
                    // "TENN"]. Spaces after commas are kept, and an empty list text "[]" becomes a
                    // one-element array holding "".
                    enabledMatchLiveClassifications = cleaned.split(",").toTypedArray()
                }
                "PHONE_NUMBER" -> phoneNumber = flashvars.getString(key)
                "TZAM" -> tzam = flashvars.getString(key)
                "ZID" -> zid = flashvars.getString(key)
                "TZI" -> tzi = flashvars.getString(key)
                "TZA" -> tza = flashvars.getString(key)
                "TDN" -> tdn = flashvars.getString(key)
                "V9" -> {
                    // getJSONObject throws if V9 is not an object, which aborts the whole
                    // constructor.
                    val v9Json = flashvars.getJSONObject(key)
                    v9Map = toNestedMap(v9Json) as? Map<String, Int>
                }
                "BET_TIMELEFT" -> betTimeLeft = flashvars.getInt(key)
                "CURRENCY_CODE" -> currencyCode = flashvars.getString(key)
                "MARKET_GROUP_PREFERENCES" -> marketGroupPreferences = flashvars.getString(key)
                "ODDS_TYPE" -> oddsType = flashvars.getString(key)
                "LEAGUE_TABLES" -> leagueTables = flashvars.getString(key)
                "COUNTRY_GROUP_ID" -> countryGroupId = flashvars.getString(key)
                "CountryStateCode" -> countryStateCode = flashvars.getString(key)
                "LAST_LOGIN_TIME" -> lastLoginTime = flashvars.getString(key)
                "GeoComplyId" -> geoComplyId = flashvars.getString(key)
                "INACTIVITY_TIMEOUT" -> inactivityTimeout = flashvars.getString(key)
                "IS_AUS_DOMAIN" -> isAusDomain = flashvars.getString(key)
                "PAGE_DATA" -> pageData = flashvars.getString(key)
                "FAVOURITE_IPCOMPETITIONS" -> favouriteIpCompetitions = getNonEmptyString(flashvars, key)
                "FAVOURITE_CLASSIFICATIONS" -> favouriteClassifications = flashvars.getString(key)
                "CURRENCY_GROUP_SEPARATOR" -> currencyGroupSeparator = flashvars.getString(key)
                "CURRENCY_ID" -> currencyId = flashvars.getString(key)
                "DISPLAY_GROUP_ID" -> displayGroupId = flashvars.getInt(key)
                "USER_BREACHES_REQUIRED" -> userBreachesRequired = flashvars.getBoolean(key)
                "TIME_LEFT" -> timeLeft = flashvars.getString(key)
                "USER_NAME" -> userName = flashvars.getString(key)
                "CodiceFiscale" -> codiceFiscale = flashvars.getString(key)
                "DEPOSIT_TYPE" -> depositType = flashvars.getString(key)
                "EACHWAY_STAKE" -> eachwayStake = flashvars.getString(key)
                "ACTIVITY_LIMIT_TIMEOUT" -> activityLimitTimeout = flashvars.getString(key)
                "CURRENCY_DECIMAL_SEPARATOR" -> currencyDecimalSeparator = flashvars.getString(key)
                "WIN_STAKE" -> winStake = flashvars.getString(key)
                "DOMAIN_URL" -> domainUrl = flashvars.getString(key)
                "MEMBERS_URL" -> membersUrl = flashvars.getString(key)
                "SECOND_AUTH" -> secondAuth = flashvars.getBoolean(key)
                "IS_DST" -> isDst = flashvars.getString(key)
                "BASE_DEPOSIT_TYPE" -> baseDepositType = flashvars.getString(key)
                "PLAYER_TYPE" -> playerType = flashvars.getString(key)
                "CUSTOMER_TYPE_CODE" -> customerTypeCode = flashvars.getInt(key)
                "FILTER_MODE" -> filterMode = flashvars.getString(key)
                // Comma-separated sport codes, e.g. "FOOT,TENN".
                "ENABLED_SPORTS" -> enabledSports = flashvars.getString(key).split(",").filter { it.isNotEmpty() }
                "ENABLED" -> enabled = flashvars.getBoolean(key)
                "EXCLUDED_PAGES" -> excludedPages = flashvars.getString(key)
            }
        }
    }

    /**
     * The key always exists here because it comes from keys(), so getString reads a value that is
     * actually present. Only the length decides between that value and null.
     */
    private fun getNonEmptyString(json: JSONObject, key: String): String? {
        val value = json.getString(key)
        return if (value.isNotEmpty()) value else null
    }

    // Converts a JSON object to a map, recursing into nested objects and mapping JSONObject.NULL to null
    private fun toNestedMap(obj: JSONObject): Map<String, Any?> {
        // mutableMapOf creates a LinkedHashMap, so entries keep the order in which obj.keys()
        // returned them.
        val map = mutableMapOf<String, Any?>()
        for (key in obj.keys()) {
            // Only JSONObject values and JSONObject.NULL are converted. A JSONArray or a number is
            // stored as the object org.json returned.
            var value = obj.get(key)
            if (value is JSONObject) {
                // Recurses once per level of nesting, so {"a":{"b":1}} becomes a map from "a" to a
                // map from "b" to 1.
                value = toNestedMap(value)
            } else if (value == JSONObject.NULL) {
                value = null
            }
            // A key that maps to JSON null is still stored, with a null value, so containsKey is
            // true for it.
            map[key] = value
        }
        return map
    }
}
