package com.calbeza.pushnotificationslib

import com.calbeza.gen6.data.Marker

/**
 * Equality and hash follow ClassificationId and the contents of the Subscriptions list.
 */
@Marker
data class ClassificationSubscription(var ClassificationId: Int,
                                      var Subscriptions: List<JSONSubscription>)
