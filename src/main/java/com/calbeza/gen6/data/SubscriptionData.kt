package com.calbeza.gen6.data

/**
 * Mutable holder for optional page data, a URL and subscribe flags, all of which default to null.
 */
data class SubscriptionData(var pageData: String? = null, var url: String? = null, var flags: SubscribeFlags? = null)
