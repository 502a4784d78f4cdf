/*
 * Turns a sports configuration response into user settings and shared configuration state, and
 * tells registered delegates when it has done so. The HTTP loader delivers the body to onData,
 * which parses it as UTF-8 into a SportsConfig, copies its fields into DataRegistry.userSettings,
 * and refills the companion's lists and maps. It then calls each delegate's onConfigParsed, and
 * finally sets parsed and marks the validator ready. The companion's state is shared by every
 * instance, and getPageVariant reads the overrides that onData stores. reload sends a new request
 * only after initialLoad has been cleared, and at most once per five-second window.
 */
package com.calbeza.gen6.data

import com.calbeza.gen6.delegate.Delegates
import com.calbeza.gen6.delegate.DelegateList
import com.calbeza.gen6.net.DataListener
import com.calbeza.gen6.net.HTTPLoader
import com.calbeza.gen6.net.HttpRequest
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.cookies.CookieRepository
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

class SportsConfiguration: Delegates<SportsConfigDelegate>, DataListener {

    companion object {
        /**
         * While true, reload only notifies delegates and sends no request; it is cleared through
         * setInitialLoad.
         */
        private var initialLoad: Boolean = true

        /**
         * The same list object is returned by getEnabledSports and refilled in place by onData, so
         * holders of it see each update.
         */
        private val enabledSports: ArrayList<String> = arrayListOf()
        /**
         * Replaced on each successful JSON decode; a decode failure keeps the previous map.
         */
        private var frequentClassifications: Map<String, Int> = LinkedHashMap()
        private var enabled = true
        /**
         * Keys are matched as substrings of a page path, and the values 1 and 2 select v8_5 and
         * v9. Each parse replaces this map.
         */
        private var pageOverrides: Map<String, Int> = mapOf()

        private var excludedPages = arrayListOf<String>()

        /**
         * Example: with overrides {"sports/football": 1} and page "#Sports/Football/x", the '#' is
         * stripped and the key matches ignoring case, giving v8_5. When several keys match, the
         * first in the map's iteration order wins.
         */
        fun getPageVariant(page: String): PageVariant {
            // No overrides were sent → treat as v8
            if (pageOverrides.isNullOrEmpty()) {
                return PageVariant.v8
            }

            // Special short-circuit: if key "G" exists and its value is 1 → return v9
            if (pageOverrides["G"] == 1) {
                return PageVariant.v9
            }

            // Normalize incoming page path: remove leading '#' if present
            val fullPath = if (page.getOrNull(0) == '#') {
                page.substring(1)
            } else {
                page
            }

            // Look for the *first* entry whose key is contained in fullPath
            val entry = pageOverrides.entries.firstOrNull { (key, _) ->
                fullPath.contains(key, ignoreCase = true)
            }

            // Map the numeric value → the variant enum
            return when (entry?.value) {
                1 -> PageVariant.v8_5
                2 -> PageVariant.v9
                else -> PageVariant.v8   // includes "no override / value not recognised"
            }
        }

        /**
         * Returns the live list, not a copy.
         */
        fun getEnabledSports(): ArrayList<String> = enabledSports

        fun isEnabled(): Boolean {
            return enabled
        }

        fun setEnabled(value: Boolean) {
            enabled = value
        }

        fun getExcludedPages(): ArrayList<String> {
            return excludedPages
        }

        /**
         * Swaps the reference, so later parses clear and refill the list passed in here.
         */
        fun setExcludedPages(value: ArrayList<String>) {
            excludedPages = value
        }

        fun isInitialLoad(): Boolean {
            return initialLoad
        }

        fun setInitialLoad(value: Boolean) {
            initialLoad = value
        }

        fun getFrequentClassifications(): Map<String, Int> {
            return frequentClassifications
        }

        fun setFrequentClassifications(value: Map<String, Int>) {
            frequentClassifications = value
        }

        fun getPageOverrides(): Map<String, Int> {
            return pageOverrides
        }

        fun setPageOverrides(value: Map<String, Int>) {
            pageOverrides = value
        }

        enum class PageVariant { v8, v8_5, v9 }
    }

    private val delegateList = DelegateList<SportsConfigDelegate>()
    /**
     * Created on first use, which is the first reload that actually sends a request.
     */
    private val client: HTTPLoader by lazy { HTTPLoader() }

    override val delegates: ArrayList<SportsConfigDelegate>
        get() = delegateList.delegates

    /**
     * Set after every onData call, whether parsing succeeded or failed.
     */
    var parsed = false
    /**
     * Blocks overlapping requests until the timer in reload clears it.
     */
    private var reloading = false

    /**
     * Most fields overwrite a setting only when present. currencyCode, countryGroupId,
     * countryCode, betTimeLeft, enabled and pageOverrides fall back to defaults when absent.
     */
    override fun onData(data: ByteArray) {
        try {
            val config = SportsConfig(data.toString(Charsets.UTF_8))
            // A non-numeric value gives 0f, for example "abc" → 0f, while "30" → 30f.
            config.activityLimitTimeout?.let { DataRegistry.userSettings.timeoutSeconds = it.toFloatOrNull() ?: 0f }
            // A non-numeric or unrecognised odds type falls back to Fractional.
            config.oddsType?.let { DataRegistry.userSettings.oddsFormat = it.toIntOrNull()?.let { value -> OddsFormat.lookup(value) } ?: OddsFormat.Fractional }
            config.languageId?.let { DataRegistry.userSettings.languageId = it }
            config.inactivityTimeout?.let { DataRegistry.userSettings.inactivityTimeout = it }
            config.sessionId?.let { CookieRepository.instance.setSessionId(it) }
            config.eachwayStake?.let { DataRegistry.userSettings.eachwayStake = it }
            config.enabledMatchLiveClassifications?.let { DataRegistry.userSettings.enabledMatchLiveClassifications = it }
            DataRegistry.userSettings.currencyCode = config.currencyCode ?: "GBP"
            config.loggedIn?.let { DataRegistry.userSettings.loggedIn = it }
            config.lastLoginTime?.let { DataRegistry.userSettings.lastLoginTime = it }
            // An unparseable or unrecognised format leaves the current clockFormat unchanged.
            config.timeFormat?.toIntOrNull()?.let { ClockFormat.lookup(it) }?.let { DataRegistry.userSettings.clockFormat = it }
            config.telephoneBettingId?.let { DataRegistry.userSettings.telephoneBettingId = it }
            config.depositType?.let {
                val depositTypeId = it.toIntOrNull()
                if (depositTypeId != null) {
                    DataRegistry.userSettings.depositTypeId = depositTypeId
                } else {
                    // A non-numeric id falls back to the base id offset by 60
                    config.baseDepositType?.toIntOrNull()?.let { base -> DataRegistry.userSettings.depositTypeId = base + 60 }
                }
            }
            // When lookup gives null for the id, the current playerType is kept.
            config.playerType?.toIntOrNull()?.let { DataRegistry.userSettings.playerType = PlayerType.lookup(it) ?: DataRegistry.userSettings.playerType }
            DataRegistry.userSettings.countryGroupId = config.countryGroupId ?: "UK"
            config.registeredCountryCode?.let { DataRegistry.userSettings.registeredCountry = it }
            config.currencyId?.let { DataRegistry.userSettings.currencyId = it }
            DataRegistry.userSettings.countryCode = config.countryCode ?: "--"
            config.countryStateCode?.let { DataRegistry.userSettings.countryStateCode = it }
            config.domainUrl?.let { DataRegistry.userSettings.domainUrl = it }
            config.pageData?.let { DataRegistry.userSettings.pageData = it }
            config.userBreachesRequired?.let { DataRegistry.userSettings.userBreaches = it }
            config.currencyId?.let { DataRegistry.userSettings.currencyId = it }
            config.codiceFiscale?.let { DataRegistry.userSettings.codiceFiscale = it }
            config.telephoneBettingId?.let { DataRegistry.userSettings.telephoneBettingId = it }
            // Only "true", in any case, enables it; any other present value disables it.
            config.restrictedBettingEnabled?.let { DataRegistry.userSettings.restrictedBetting = (it.lowercase(Locale.UK) == "true")  }
            config.geoComplyId?.let { DataRegistry.userSettings.geoComplyId = it }
            // The zone, state, separator, promotion flags, NemID and phone number the pull requests
            // and formatters read.
            config.zid?.let { DataRegistry.userSettings.zoneId = it }
            config.countryStateId?.let { DataRegistry.userSettings.countryStateId = it }
            // Only the first character is used, and an empty string changes nothing.
            config.currencyDecimalSeparator?.firstOrNull()?.let { DataRegistry.userSettings.currencyDecimalSeparator = it }
            config.userOfferStatus?.let { DataRegistry.userSettings.promoFlags = it }
            config.launchNemid?.let { DataRegistry.userSettings.launchNemid = it }
            config.phoneNumber?.let { DataRegistry.userSettings.phoneNumber = it }
            config.customerType?.toIntOrNull()?.let { GroupLevel.lookup(it) }?.let { DataRegistry.userSettings.customerType = it }
            // 0 maps to 2 and every other code maps to 1.
            config.customerTypeCode?.let { DataRegistry.userSettings.customerTypeCode = if (it == 0) { 2 } else { 1 } }
            // An unrecognised mode falls back to FILTER_MODE_COUNTRY.
            config.filterMode?.let { DataRegistry.userSettings.filterMode = FilterMode.lookup(it) ?: FilterMode.FILTER_MODE_COUNTRY }
            // A missing value resets this to 0.
            config.betTimeLeft?.let { DataRegistry.userSettings.betTimeLeft = it } ?: run { DataRegistry.userSettings.betTimeLeft = 0 }
            // Only the first character is kept. An empty prefix leaves the current value.
            config.currencySymbol?.firstOrNull()?.let { DataRegistry.userSettings.currencyPrefix = it }
            // Replaces the contents of the shared list.
            config.enabledSports?.let { enabledSports.clear(); enabledSports.addAll(it) }
            // An absent flag re-enables, and absent overrides empty the map, so getPageVariant
            // then returns v8.
            enabled = config.enabled ?: true
            pageOverrides = config.v9Map ?: mapOf()

            config.frequentClassifications?.let {
                try {
                    val gson = Gson()
                    // The TypeToken subclass supplies the generic Map type that Gson needs to
                    // decode into.
                    frequentClassifications = gson.fromJson(
                        it,
                        FrequentClassificationsType().type
                    )
                } catch (e: JsonSyntaxException) {
                    // The raw string is reported, and the earlier map stays in place.
                    ErrorReporter.trace(
                        "Can't decode the string sent by Default API on flashVars for FREQUENT_CLASSIFICATIONS",
                        it
                    )
                }
            }

            val pages = config.excludedPages
            // A present field clears the list even when it is empty; an absent field leaves it
            // unchanged.
            pages?.let { excludedPages.clear() }
            if (pages != null && pages != "") {
                // Example: "a,b" adds "a" and "b", and "a,,b" also adds an empty entry between
                // them.
                pages.splitToSequence(",").forEach { id -> excludedPages.add(id) }
            }

            // Iterating over a snapshot keeps a delegate that adds or removes delegates during its
            // callback from disturbing the loop.
            delegates.toList().forEach {
               it.onConfigParsed(config)
            }
        } catch (t: Exception) {
            // Any exception lands here, including IOExceptions from onConfigParsed. Settings
            // already applied before the failure stay applied.
            ErrorReporter.trace("Failed to parse response from sports configuration -> ${data.toString(Charsets.UTF_8)}")
        } finally {
            // Runs on success and failure alike, so waiters on the validator are released even
            // when the body can't be parsed.
            parsed = true
            DataRegistry.validator.markReady()
        }

    }

    /**
     * Delegates get onReload on every call, even when no request is sent.
     */
    fun reload() {
        for(delegate in delegates) {
            delegate.onReload()
        }

        if(!initialLoad && !reloading) {
            reloading = true
            // Registers this object so the response body arrives through onData.
            client.listener = this

            // The load runs on the IO dispatcher in a new scope, so reload returns without waiting
            // for the response.
            CoroutineScope(Dispatchers.IO).launch {
                client.load("${DataRegistry.config.domain.toHostWithScheme()}/defaultapi/sports-configuration", HttpRequest())
            }

            // The flag clears after 5000 ms whether or not a response has arrived. The timer then
            // cancels its own thread.
            val timer = Timer()
            timer.schedule(object: TimerTask() {
                override fun run() {
                    reloading = false
                    timer.cancel()
                }
            }, 5000)
        }
    }

    override fun addDelegate(delegate: SportsConfigDelegate) {
        delegateList.addDelegate(delegate)
    }

    override fun removeDelegate(delegate: SportsConfigDelegate) {
        delegateList.removeDelegate(delegate)
    }

}

/**
 * Captures Map<String?, Int?> for Gson, which cannot see generic arguments from a plain class
 * literal.
 */
internal class FrequentClassificationsType : TypeToken<Map<String?, Int?>?>()
