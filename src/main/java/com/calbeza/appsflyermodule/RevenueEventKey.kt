package com.calbeza.appsflyermodule

import com.appsflyer.AFInAppEventParameterName

/**
 * Value keys of a revenue event (the first deposit), under the SDK's parameter names.
 */
enum class RevenueEventKey(val key: String) {
    Revenue(AFInAppEventParameterName.REVENUE),
    Currency(AFInAppEventParameterName.CURRENCY)
}
