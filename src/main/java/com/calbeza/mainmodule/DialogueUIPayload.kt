/*
 * Carries dialogue text: an optional title, breach entries that each have two optional body texts
 * and an optional id, an optional closing-in string and a countdown start in seconds.
 */
package com.calbeza.mainmodule

import com.calbeza.gen6.data.Marker

@Marker
data class DialogueUIPayload(var title: String?,
                             var breaches: Array<DialogueBreachUIPayload>,
                             var closingIn: String?,
                             var countdownStartInSeconds: Int)
{
    @Marker
    data class DialogueBreachUIPayload(
            var bodyText1: String?,
            var bodyText2: String?,
            var userBreachInformationId: Int?)
}
