/*
 * Optional launch and routing callbacks, each doing nothing by default.
 */
package com.calbeza.sportsbook

import android.content.Intent

interface IntentHandler {
    fun onLaunchReady() {}
    fun handleIntent(intent: Intent) {}
    fun onRouteComplete() {}
}
