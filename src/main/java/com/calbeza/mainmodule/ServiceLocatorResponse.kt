/*
 * Wraps a read-only list of RawServiceLocatorRule entries as manifest, with data-class value
 * equality.
 */
package com.calbeza.mainmodule

import com.calbeza.gen6.data.Marker
import com.calbeza.gen6.data.RawServiceLocatorRule

@Marker
internal data class ServiceLocatorResponse(
    val manifest: List<RawServiceLocatorRule>
)
