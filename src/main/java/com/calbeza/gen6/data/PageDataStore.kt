package com.calbeza.gen6.data

/**
 * Holds the page data and accepts subscription data.
 */
interface PageDataStore {

    var pageData: String

    // Null when no custom url matches the page data.
    fun addListener(subData: SubscriptionData?)

}
