/*
 * Holds one mutable topic string, which is empty until assigned.
 */
package com.calbeza.mainmodule

import com.calbeza.gen6.data.Marker

@Marker
internal class PullDataProcessorCancelSubscribePayload {
    var topic: String = ""
}
