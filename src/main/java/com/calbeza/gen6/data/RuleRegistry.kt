/*
 * Keeps service rules sorted by ascending priority and returns the endpoint of the first rule that
 * matches a topic. Rules come first from the raw data, and later ones arrive as children of the
 * first child stem of the P-ENDP topic. Each rule reports priority changes and its own removal
 * back here. Removing that watched stem drops every rule.
 */
package com.calbeza.gen6.data

import com.calbeza.gen6.reporting.ErrorReporter

class RuleRegistry(rawData: List<RawServiceLocatorRule>) : StemListener, RuleListener {

    private var stem: Stem? = null
    private val rules = mutableListOf<ServiceRule>()
    /**
     * markDirty does nothing while this is set, and sortRules clears it once the list is sorted.
     */
    private var dirty = true

    init {
        for (i in rawData) rules.add(ServiceRule(i).also { it.addDelegate(this) })
        dirty = true
        sortRules()

        DataRegistry.dispatcher.subscribe("P-ENDP") { topic ->
            val evNode = DataRegistry.stemStore.getStem(topic) ?: return@subscribe
            if (evNode.visibleCount == 0) return@subscribe

            // Only the first child is watched, and new rules arrive through onStemAdded.
            val pStem = evNode.children[0]
            pStem.addDelegate(this)
            this.stem = pStem

            // Each rule looks up its own stem again on every P-ENDP update.
            for (i in rules.indices.reversed()) {
                rules[i].attach()
            }
        }
    }

    override fun onAttributesSet(
        stem: Stem,
        updateData: AttributeSet
    ) {}

    override fun onStemAdded(
        stem: Stem,
        insertStem: Stem
    ) {
        val attributeSet = insertStem.data
        // Missing attributes become empty strings, and ServiceRule turns an empty priority into 0.
        val rule = RawServiceLocatorRule(
            attributeSet.getString(HashedValue.endpoint) ?: "",
            attributeSet.getString(HashedValue.topic) ?: "",
            attributeSet.getString(HashedValue.pageKey) ?: "",
            attributeSet.getString(HashedValue.conditions) ?: "",
            attributeSet.getString(HashedValue.priority) ?: ""
        )

        val serviceRule = ServiceRule(rule)
        serviceRule.addDelegate(this)
        serviceRule.attach()

        rules.add(serviceRule)
        dirty = true
        sortRules()
    }

    /**
     * Rules are checked in sorted order, so the lower priority value wins: if rules with
     * priorities 1 and 5 both match, the endpoint of the rule with priority 1 is returned.
     */
    fun findEndpoint(topic: String): String? {
        var details = ""
        for (i in rules) {
            if (i.matches(topic)) {
                return i.endpoint
            }
            details += "$i, "
        }
        if(topic.contains("#AC#B2#") || topic.contains("#AS#B2#")) ErrorReporter.trace("PG Racing Reporting, url being returned as null", "topic: $topic for rules: $details")
        return null
    }

    private fun sortRules() {
        if (dirty) {
            dirty = false
            // The sort is stable, so rules with equal priority keep their insertion order.
            if (rules.size > 1) rules.sortWith(PriorityComparator())
        }
    }

    private fun markDirty() {
        if (dirty) return
        dirty = true
        sortRules()
    }

    override fun onRulesChanged() {
        markDirty()
    }

    override fun onRuleRemoved(rule: ServiceRule) {
        rules.removeAll { it == rule }
    }

    override fun onStemRemoved(stem: Stem) {
        this.stem?.removeDelegate(this)
        this.stem = null
        for (i in rules.indices.reversed()) {
            rules[i].removeDelegate(this)
        }
        rules.clear()
    }


    private class PriorityComparator : Comparator<ServiceRule> {
        override fun compare(o1: ServiceRule, o2: ServiceRule): Int {
            return compareValues(o1.priority, o2.priority)
        }
    }
}
