/*
 * Nested models for an event alerts reply. The response holds a list of classifications and a flag
 * for in-play fixtures. Each classification holds subscriptions, and each subscription carries one
 * page link along with its text and page data.
 */
package com.calbeza.pushnotificationslib

import com.calbeza.gen6.data.Marker

@Marker
data class EventAlertsResponse(var classifications: List<EventAlertClassification>, var hasInPlayFixtures: Boolean) {

    @Marker
    data class EventAlertClassification(var id: Int,
                                        var name: String,
                                        var subscriptions: List<EventAlertSubscription>) {
        /**
         * Both a structured pageLink and a separate pageData string are held. The pre-match
         * fixture id is an Int, while the link's inPlayEventId is a String.
         */
        @Marker
        data class EventAlertSubscription(var subscriberId: Long,
                                          var hasLink: Boolean,
                                          var isInPlay: Boolean,
                                          var text: String,
                                          var pageLink: EventAlertPageLink,
                                          var pageData: String,
                                          var preMatchFixtureId: Int) {
            /**
             * The ids that locate the linked page, all of them Int except inPlayEventId.
             */
            @Marker
            data class EventAlertPageLink(var c1Id: Int,
                                          var c1IdTable: Int,
                                          var c2IdTable: Int,
                                          var classificationId: Int,
                                          var inPlayEventId: String,
                                          var sectionId: Int)
        }
    }
}
