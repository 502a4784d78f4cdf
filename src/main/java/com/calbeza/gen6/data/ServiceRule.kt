package com.calbeza.gen6.data

import com.calbeza.gen6.delegate.DelegateList
import com.calbeza.gen6.delegate.Delegates

/** A rule layered in the data registry
* Contains a page type, priority of the rule and the endpoint
* link for the fetching of the data
* @constructor args come from the RawServiceLocatorRule
* @property priority holds value for rule to promote which rule to be used first when data matches on mutiple rules
* @property endpoint returned based on the match
* @property pageKey part of topic to use for matching
* @property conditions list of sub pagekeys needed to return the endpoint
*
* @see RawServiceLocatorRule
* @see DataRegistry
*/
class ServiceRule(rawData: RawServiceLocatorRule) : StemListener, Delegates<RuleListener> {

    var priority: Int = 0
        private set
    var endpoint: String = rawData.E
        private set
    private val topic: String = rawData.P
    var pageKey: String? = rawData.T
        private set
    var conditions: Map<String, String> =
        parseConditions(rawData.M)
        private set

    init {
        priority = (rawData.O.toIntOrNull() ?: 0)
    }

    /**
     * Splits on "~" and then ":", so "A:1~B:2,3" gives {A=1, B=2,3}. Parts without exactly one
     * colon are dropped, an empty string gives an empty map, and a repeated key keeps its last
     * value.
     */
    private fun parseConditions(raw: String): Map<String, String> {
        val conditions = mutableMapOf<String, String>()
        for (condition in raw.split("~")) {
            val data = condition.split(":")
            if (data.size == 2) {
                conditions[data[0]] = data[1]
            }
        }
        return conditions
    }

    override fun onAttributesSet(
        stem: Stem,
        updateData: AttributeSet
    ) {
        // Absent attributes keep their current values. Only a priority update notifies listeners,
        // so the registry can re-sort.
        endpoint = updateData.getString(HashedValue.endpoint) ?: endpoint
        pageKey = updateData.getString(HashedValue.pageKey) ?: pageKey
        val newConditions = updateData.getString(HashedValue.conditions)
        if (newConditions != null) conditions = parseConditions(newConditions)
        val newPriority = updateData.getString(HashedValue.priority)
        if (newPriority != null) {
            // An unparseable priority resets to 0, which sorts ahead of positive values.
            priority = newPriority.toIntOrNull() ?: 0
            // Iterating backwards lets a listener remove itself during the callback without
            // skipping another.
            for (i in delegates.indices.reversed()) {
                delegates[i].onRulesChanged()
            }
        }
    }

    /**
     * A null pageKey matches every topic. pageData must be non-empty, because last() throws on an
     * empty string.
     */
    fun matches(pageData: String): Boolean {
        var data = pageData
        val pKey = pageKey ?: return true
        // The trailing "#" lets the final segment match, so "#AC#B2" becomes "#AC#B2#" and pageKey
        // "B2" finds "#B2#".
        if (data.last().toString() != "#") data += "#"
        if (!data.contains("#${pKey}#")) return false

        // Each condition needs the segment "#<key><value>#". With a comma list, one alternative is
        // enough: {C=1,2} passes on "#C1#" or "#C2#".
        for (i in conditions.keys) {
            val allowedValues = conditions[i] ?: continue
            if ( allowedValues.contains(",")) {
                if(allowedValues.split( ",").any { data.contains("#$i$it#") }){
                    continue
                } else {
                    return false//data does not contain any of the CKeys
                }
            }
            if (!data.contains("#$i$allowedValues#")) {
                return false
            }
        }
        return true
    }

    override fun toString(): String{
        return "Push topic: $topic and endpoint: $endpoint"

    }

    //region Delegates
    private val delegateList = DelegateList<RuleListener>()

    override val delegates: ArrayList<RuleListener>
        get() = delegateList.delegates

    override fun addDelegate(delegate: RuleListener) {
        delegateList.addDelegate(delegate)
    }

    override fun removeDelegate(delegate: RuleListener) {
        delegateList.removeDelegate(delegate)
    }
    //endregion

    fun attach() {
        // If no stem exists for topic yet, nothing is bound and nothing retries.
        val found = DataRegistry.stemStore.getStem(topic)
        if (found != null) {
            stem = found
            found.addDelegate(this)
        }
    }

    override fun onStemAdded(
        stem: Stem,
        insertStem: Stem
    ) {
    }

    private var stem: Stem? = null

    /**
     * Listeners are told after unbinding, so RuleRegistry drops this rule.
     */
    override fun onStemRemoved(stem: Stem) {
        this.stem?.removeDelegate(this)
        this.stem = null
        for(i in delegates.indices.reversed()) {
            delegates[i].onRuleRemoved(this)
        }
    }

}
