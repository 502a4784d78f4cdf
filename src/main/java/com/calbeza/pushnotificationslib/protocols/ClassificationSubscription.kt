package com.calbeza.pushnotificationslib.protocols

import com.calbeza.gen6.data.Marker

@Marker
data class ClassificationSubscription(var classificationId: Int, var subscriptions: List<JsonSubscription>) {

    /**
     * Every field has a default, so an instance can be built with no arguments.
     */
    @Marker
    data class JsonSubscription(var alertKey: String = "", var alertTypes: Int = 0, var globalAlert: Int = 0,
                                var preMatchFixtureId: Int = 0, var inPlayFixtureId: Int = 0,
                                var teamId: Int = 0, var teamName: String = "",
                                var teamType: Int = 0)
}
