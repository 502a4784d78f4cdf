/*
 * Pairs a required url string with nullable LoaderPayloadOptions; neither has a default.
 */
package com.calbeza.mainmodule

import com.calbeza.gen6.data.Marker

@Marker
internal class LoaderPayload(
    var url: String,
    var options: LoaderPayloadOptions?
)
