/*
 * Data class pairing a read-only schemes list, which defaults to a new empty ArrayList, with a
 * callback that starts empty.
 */
package com.calbeza.mainmodule

import com.calbeza.gen6.data.Marker
import java.util.ArrayList

@Marker
internal data class SiteSearchGamingHandlerPayload(
    val schemes: List<String> = ArrayList(),
    var callback: String = ""
)
