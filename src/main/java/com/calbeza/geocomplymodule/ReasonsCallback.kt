/*
 * Stores the parsed reasons as session messages, then passes the first reason, or null if none,
 * and the info array to its two callbacks in that order.
 */
package com.calbeza.geocomplymodule

class ReasonsCallback(val firstReasonCB: (reason: String?) -> Unit, val infoCB: (info: Array<String>) -> Unit) :  (List<String>, Array<String>) -> Unit {
    override fun invoke(reasons: List<String>, info: Array<String>) {
        GeoComplySession.messages = reasons.toMutableList()
        firstReasonCB(reasons.firstOrNull())
        infoCB(info)
    }

}
