package com.calbeza.pushnotificationslib

import com.calbeza.gen6.util.JsonSerializable

/** [PushPreferences] holds the push user data: the [pushToken] and the [classificationSubscriptions]. */

class PushPreferences: JsonSerializable
{
    var pushToken: String = ""

    // The list reference never changes, so subscriptions are updated by changing its contents.
    val classificationSubscriptions: MutableList<ClassificationSubscription> = mutableListOf()

}
