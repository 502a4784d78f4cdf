/*
 * Names three readiness outcomes by string code; Lookup is built from a map of each code to its
 * constant.
 */
package com.calbeza.googlepaymodule

import com.calbeza.gen6.util.MapLookup

enum class ReadyToPayResult(val code: String) {
    NOT_SUPPORTED("notsupported"),
    SUPPORTED("supported"),
    AVAILABLE("available");

    companion object Lookup: MapLookup<String, ReadyToPayResult>(ReadyToPayResult.entries.associateBy({it.code},{it}))
}
