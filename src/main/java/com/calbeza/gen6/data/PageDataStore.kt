package com.calbeza.gen6.data

/**
 * Holds the page data and accepts subscription data.
 */
interface PageDataStore {

    var pageData: String

    fun addListener(subData: SubscriptionData)

}
