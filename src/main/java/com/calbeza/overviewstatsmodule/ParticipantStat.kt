/*
 * Derives a fixture's sort value from a participant's price through three levels of stems: a
 * market group stem, a market stem under it, and the participant's value stem among the market's
 * visible children. setSortOrder loads the selection for the fixture's position from
 * SortOrderRegistry, then subscribes to the group stem or refreshes. refresh walks down the
 * levels, keeps this object a delegate of the deepest stem found and drops it from those above.
 * updateValue then writes the result to the fixture and its list.
 */
package com.calbeza.overviewstatsmodule

import com.calbeza.gen6.data.DataRegistry
import com.calbeza.gen6.data.HashedValue
import com.calbeza.gen6.data.Stem
import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup
import java.lang.ref.WeakReference

class ParticipantStat : OverviewStat() {
    companion object {
        /**
         * One instance shared by all ParticipantStat objects. It resolves the market group from
         * the fixture position and the group name.
         */
        private val sortOrderFinder = MarketGroupLoader()
    }

    /**
     * Each stem is paired with a flag recording whether addDelegate has been called on it, so
     * additions and removals stay matched.
     */
    private var participantStem: Stem? = null
    private var participantSubscribed = false
    private var marketStem: Stem? = null
    private var marketSubscribed = false
    private var valueStem: Stem? = null
    private var valueSubscribed = false

    /**
     * The selection comes from the sort-order message. market is an index into the group's
     * markets, and participant is the key looked up in the market's visibleChildren.
     */
    private var marketGroup: String? = null
    private var market: Int? = null
    private var participant: Int? = null
    private var handicap: Boolean? = null

    private var storedStatRef: WeakReference<Fixture>? = null
    /**
     * This override keeps its own backing field, so the base setter, with its addDelegate call
     * on the fixture stem, never runs here.
     */
    override var statRef: WeakReference<Fixture>?
        get() {
            return storedStatRef
        }
        set(value) {
            storedStatRef = value
            value?.let {
                val key = it.get()?.stem?.data?.let {
                    HashedValue.windowMarketLineKey(it)
                }
                // indexOf gives -1 when "A_" is absent; that is raised to 0, so the
                // prefix becomes "". For a key "abcA_1" the prefix is "abc".
                val keyIndex = key?.indexOf("A_")?.coerceAtLeast(0) ?: 0
                marketPrefix = key?.substring(0 until keyIndex) ?: ""
            }
        }

    /**
     * The middle part of the market stem name built in refresh.
     */
    private var marketPrefix: String = ""


    private fun updateValue() {
        val fixture = statRef?.get() ?: return
        var value: Double? = null
        valueStem?.let{
            // A value is produced only when the stem's enabled value is "0". Otherwise the sort
            // value becomes null.
            if(it.data.getString(HashedValue.enabledKey) == "0") {
                val line = it.data.getString(HashedValue.valueKey)?.toDoubleOrNull()
                // The line is used only when the selection carries a handicap flag and the line
                // parses. Otherwise the fraction is used.
                if(handicap != null && line != null){
                    value = line
                } else {
                    // fractional odds "numerator/denominator"
                    value = it.data.getString(HashedValue.fractionKey)?.let {
                        val split = it.indexOfFirst{
                            it == '/'
                        }
                        // Without a '/', split is -1, so the numerator is 0 and the whole string
                        // is read as the denominator. Example: "5/2" gives 2.5, and a zero or
                        // unparsable denominator gives 0.
                        val numerator = if(split < 0) 0.0 else it.substring(0 until split).toDoubleOrNull() ?: 0.0
                        val denominator = it.substring(split + 1 until it.length).toDoubleOrNull() ?: 0.0
                        if(denominator == 0.0) { 0.0 } else { numerator / denominator }
                    }
                }
            }
        }
        fixture.sortValue = value
        fixture.fixtureList?.get()?.addFixture(fixture, value)
    }

    private fun subscribe() {
        // Returns early, leaving existing stems and delegations as they are, when the fixture is
        // gone or no market group matches.
        val position = statRef?.get()?.position ?: return
        val marketGroup = sortOrderFinder.getMarketGroup(position, marketGroup ?: "") ?: return

        // Drops delegation from all three levels before starting again from the group stem.
        participantStem?.let{
            it.removeDelegate(this)
            participantSubscribed = false
            participantStem = null
        }
        marketStem?.let{
            it.removeDelegate(this)
            marketSubscribed = false
            marketStem = null
        }
        valueStem?.let{
            it.removeDelegate(this)
            valueSubscribed = false
            valueStem = null
        }

        val marketGroupStemName = "OVM" + marketGroup.id
        // A group stem already in the store is used at once and refreshed without addDelegate.
        // Otherwise the dispatcher callback fetches it from the store, adds this as delegate and
        // refreshes.
        DataRegistry.stemStore.getStem(marketGroupStemName)?.let {
            participantStem = it
            refresh(true)
        } ?: DataRegistry.dispatcher.subscribe(marketGroupStemName) {
            participantStem = DataRegistry.stemStore.getStem(it)
            participantStem?.addDelegate(this)
            refresh(true)
        }
    }

    private fun refresh(force: Boolean) {
        val oldValueStem = valueStem
        val position = statRef?.get()?.position ?: return
        val marketGroup = sortOrderFinder.getMarketGroup(position, marketGroup ?: "") ?: return
        // market defaults to index 0. An index past the end logs an error and leaves every stem
        // unchanged.
        val index = market ?: 0
        if(marketGroup.markets.size <= index){
            InfoReporter.log(LogGroup.GENERAL_ENTRY, "OverviewStatsModule Error: Missing or incorrect market/marketgroup data")
            return
        }
        val market = marketGroup.markets[index]
        // Example: group id 7, prefix "abc" and market id 3 give "OVM7-abc-3".
        val marketStemName = "OVM" + marketGroup.id + '-' + marketPrefix + '-' + market.id

        participantStem?.let{
            // The reference key of the current market stem is compared with the wanted name, so an
            // unchanged market is kept as it is.
            if(marketStem != null && marketStem?.data?.let{HashedValue.marketReferenceKey(it)} == marketStemName){
                // marketStem is already subscribed
            } else {
                marketStem?.let{
                    it.removeDelegate(this)
                    marketSubscribed = false
                }
                marketStem = DataRegistry.stemStore.getStem(marketStemName)
                // Once the market stem exists, delegation moves off the group stem.
                if(marketStem != null){
                    participantStem?.removeDelegate(this)
                    participantSubscribed = false
                } else {
                    // The flag keeps addDelegate from running more than once while no market
                    // stem is in the store.
                    if(!participantSubscribed){
                        participantStem?.addDelegate(this)
                        participantSubscribed = true
                    }
                }
            }
        }

        // When participant is null, the value stem is left exactly as it was.
        participant?.let { participant ->
            marketStem.let {  marketStem ->
                if(valueStem != null && valueStem == marketStem?.visibleChildren?.get(participant)){
                    // valueStem is already subscribed
                } else {
                    valueStem?.let{
                        it.removeDelegate(this)
                        valueSubscribed = false
                    }
                }
            }
            // Becomes null when the market stem or that child is missing.
            valueStem = marketStem?.visibleChildren?.get(participant)
        }
        var subscribedToAnything = false
        // With a value stem present, delegation moves from the market stem to the value stem.
        valueStem?.let{ valueStem ->
            marketStem?.removeDelegate(this)
            marketSubscribed = false
            if(!valueSubscribed){
                valueStem.addDelegate(this)
                valueSubscribed = true
            }
            subscribedToAnything = true
        }
        // The market stem gets addDelegate only when there is no value stem.
        if(!subscribedToAnything && !marketSubscribed){
            marketStem?.addDelegate(this)
            marketSubscribed = true
        }

        // updateValue runs when forced or when the value stem changed.
        if(force || valueStem != oldValueStem){
            updateValue()
        }
    }

    override fun setSortOrder(type: StatType, name: String?) {
        if(type != StatType.PARTICIPANT){
            return
        }

        val position = statRef?.get()?.position ?: return
        // Without a message for this position, the stored selection stays unchanged.
        val message = SortOrderRegistry.sortOrderMessages[position] ?: return
        marketGroup = message.marketgroup
        market = message.market
        participant = message.participant
        handicap = message.handicap

        // With a known group stem only the lower levels are rebuilt. Otherwise subscribe starts
        // from the group.
        if(participantStem != null){
            refresh(true)
        } else {
            subscribe()
        }
    }

}
