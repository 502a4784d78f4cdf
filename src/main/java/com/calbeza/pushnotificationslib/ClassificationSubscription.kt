/*
 * Gson model that pairs a classification id with a mutable list of subscriptions, accepting either
 * capitalized or camel-case JSON keys.
 */
package com.calbeza.pushnotificationslib

import com.calbeza.gen6.data.Marker
import com.google.gson.annotations.SerializedName

@Marker
data class ClassificationSubscription(@SerializedName(value = "ClassificationId", alternate = ["classificationId"]) var classificationId: Int,
                                      @SerializedName(value = "Subscriptions", alternate = ["subscriptions"]) var subscriptions: MutableList<JSONSubscription>)
