package com.calbeza.appsflyermodule

import com.appsflyer.AFInAppEventType

/**
 * The in-app events the app reports to AppsFlyer, under the SDK's event names.
 */
enum class AppsFlyerEvent(val eventName: String) {
    Login(AFInAppEventType.LOGIN),
    Registration(AFInAppEventType.COMPLETE_REGISTRATION),
    FirstDeposit("first_deposit")
}
