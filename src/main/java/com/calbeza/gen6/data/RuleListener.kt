/*
 * Lets a rule tell its owner of priority changes or removal.
 */
package com.calbeza.gen6.data

interface RuleListener {

    fun onRulesChanged()

    fun onRuleRemoved(rule: ServiceRule)
}
