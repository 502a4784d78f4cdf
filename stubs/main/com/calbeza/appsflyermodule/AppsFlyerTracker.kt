// Stand-in (not the app's own code): the install-attribution service behind this wrapper is an ad
// service that is not rebuilt here. This plain replacement lets the app's calls run: start reports
// that no attribution arrived, and tracked events are only kept in memory.
package com.calbeza.appsflyermodule

import android.app.Application

enum class AppsFlyerEvent { Login, Registration, FirstDeposit }

enum class RevenueEventKey(val key: String) { Revenue("revenue"), Currency("currency") }

object AppsFlyerTracker {
    val trackedEvents = mutableListOf<Pair<AppsFlyerEvent, Map<String, String>>>()

    fun start(application: Application, callback: (Boolean, String?) -> Unit) = callback(false, null)

    fun trackEvent(event: AppsFlyerEvent, values: Map<String, String> = emptyMap()) {
        trackedEvents.add(event to values)
    }
}
