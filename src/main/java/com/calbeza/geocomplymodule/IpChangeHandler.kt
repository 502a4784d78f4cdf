/*
 * Error callback for validation requests: it restarts the compliance flow with an ip-change
 * payload.
 */
package com.calbeza.geocomplymodule

import com.calbeza.gen6.data.DataRegistry
import com.calbeza.sportsbook.App

/**
 * Private constructor; the single instance is used as HTTPLoader's onError.
 */
internal class IpChangeHandler private constructor() : (String) -> Unit {

    /**
     * The error text is ignored. Example payload for userId 42:
     * {"userId":"42","reason":"ipChange"}.
     */
    override fun invoke(error: String) {
        val payload = "{\"userId\":\"${DataRegistry.user.userId}\",\"reason\":\"ipChange\"}"

        if (App.applicationContext != null) {
            // Disabling first means handleStart begins from a stopped state; both steps are
            // skipped without an application context.
            GeoComplyManager.getInstance().disableGeoComply()
            GeoComplyManager.getInstance().handleStart(payload)
        }
    }

    companion object {
        val instance = IpChangeHandler()
    }
}
